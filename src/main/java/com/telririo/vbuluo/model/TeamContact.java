package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group of a team's member list; the member response is a list of these.
 */
public class TeamContact implements Serializable {

	private ArrayList<TeamUser> userList = new ArrayList<TeamUser>();

	public ArrayList<TeamUser> getUserList() {
		return userList;
	}

}
