package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * One entry of a team's feed: type is "NOTE", "CARD" or "FEED", object is the note, card or feed
 * item it is about, and feedList holds the feed lines shown under it. Not Serializable: its
 * object and feeds are not.
 */
public class TeamFeed {

	private String type;
	private com.telririo.vbuluo.model.Object object;
	private ArrayList<Feed> feedList = new ArrayList<Feed>();

	public String getType() {
		return type;
	}

	public com.telririo.vbuluo.model.Object getObject() {
		return object;
	}

	public ArrayList<Feed> getFeedList() {
		return feedList;
	}

}
