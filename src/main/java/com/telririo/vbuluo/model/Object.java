package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * The object of a TeamFeed (JSON key object): a note, a card or a feed reply, as the feed's
 * type says. Inside this package the name hides java.lang.Object.
 */
public class Object {
	private int noteId;
	private int cardId;
	private String title;
	private String description;
	private int commentCount;
	private int resourceCount;
	private String cardTitle;
	private long dueTime;
	private ArrayList<User> fullUserList = new ArrayList<User>();
	private String userName;
	private String detail;
	private long createTime;
	private String updateTime;

	public int getNoteId() {
		return noteId;
	}

	public int getCardId() {
		return cardId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public int getResourceCount() {
		return resourceCount;
	}

	public String getCardTitle() {
		return cardTitle;
	}

	public long getDueTime() {
		return dueTime;
	}

	public ArrayList<User> getFullUserList() {
		return fullUserList;
	}

	public String getUserName() {
		return userName;
	}

	public String getDetail() {
		return detail;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

}
