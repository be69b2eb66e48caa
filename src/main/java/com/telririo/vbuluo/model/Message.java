package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * One row of the notification list: a stored notification read back by SQL from the
 * "notification" table, where counts is the number of unread notifications grouped into the row.
 * read, title and setAllReaded are screen state, not columns; title is never set, so it reads false.
 * setAllReaded marks the "mark all read" row that FinalDb.findAllBySql puts first in the unread list.
 */
public class Message implements Serializable {

	private long teamId;
	private String teamName;
	private int actionType;
	private int objectType;
	private long objectId;
	private String objectName;
	private String detail;
	private String fromNickName;
	private long createTime;
	private int markread;
	private int counts;
	private boolean read;
	private boolean title;
	private boolean setAllReaded;

	public long getTeamId() {
		return teamId;
	}

	public String getTeamName() {
		return teamName;
	}

	public int getActionType() {
		return actionType;
	}

	public int getObjectType() {
		return objectType;
	}

	public long getObjectId() {
		return objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getDetail() {
		return detail;
	}

	public String getFromNickName() {
		return fromNickName;
	}

	public long getCreateTime() {
		return createTime;
	}

	public int getMarkread() {
		return markread;
	}

	public void setMarkread(int markread) {
		this.markread = markread;
	}

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isTitle() {
		return title;
	}

	public boolean isSetAllReaded() {
		return setAllReaded;
	}

	public void setSetAllReaded(boolean setAllReaded) {
		this.setAllReaded = setAllReaded;
	}

}
