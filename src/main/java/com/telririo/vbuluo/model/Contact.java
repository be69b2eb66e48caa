package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * One group of the contacts list and its users.
 */
public class Contact {
	private ArrayList<User> userList = new ArrayList<User>();

	public ArrayList<User> getUserList() {
		return userList;
	}

}
