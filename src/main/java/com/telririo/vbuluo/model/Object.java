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

	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}

	public int getCardId() {
		return cardId;
	}

	public void setCardId(int cardId) {
		this.cardId = cardId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getResourceCount() {
		return resourceCount;
	}

	public void setResourceCount(int resourceCount) {
		this.resourceCount = resourceCount;
	}

	public String getCardTitle() {
		return cardTitle;
	}

	public void setCardTitle(String cardTitle) {
		this.cardTitle = cardTitle;
	}

	public long getDueTime() {
		return dueTime;
	}

	public void setDueTime(long dueTime) {
		this.dueTime = dueTime;
	}

	public ArrayList<User> getFullUserList() {
		return fullUserList;
	}

	public void setFullUserList(ArrayList<User> fullUserList) {
		this.fullUserList = fullUserList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

}
