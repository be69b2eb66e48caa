package com.telririo.vbuluo.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A note (shown as an article), parsed by gson from the note, draft and list responses and passed
 * in Intents. Ids and times come as strings; link is set on the screen that links notes to a card.
 */
public class Note implements Serializable {

	private String noteId;
	private String draftId;
	private String title;
	private String description;
	private String content;
	private int type;
	private int locked;
	private int revision;
	private int creatorId;
	private String userId;
	private String categoryId;
	private String privacy;
	private String deleted;
	private int commentCount;
	private int tagCount;
	private int attachmentCount;
	private String createTime;
	private String updateTime;
	private boolean link;

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getDraftId() {
		return draftId;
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

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public int getLocked() {
		return locked;
	}

	public int getRevision() {
		return revision;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getPrivacy() {
		return privacy;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}

	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getTagCount() {
		return tagCount;
	}

	public void setTagCount(int tagCount) {
		this.tagCount = tagCount;
	}

	public int getAttachmentCount() {
		return attachmentCount;
	}

	public void setAttachmentCount(int attachmentCount) {
		this.attachmentCount = attachmentCount;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public boolean isLink() {
		return link;
	}

	public void setLink(boolean link) {
		this.link = link;
	}

	/**
	 * Builds the text shown for a note notification. Like the other kinds, the detail must be
	 * JSON; otherwise, for an action type with no case, or when a key the case reads is missing,
	 * the text is "". A comment (7) or an @-mention (22) is shown as its text.
	 */
	public static String finalMessage(NotificationMyItem myItem) {
		String finalMessageString = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(myItem.getDetail());
		} catch (Exception e) {
			return finalMessageString;
		}
		try {
			switch (myItem.getActionType()) {
			case 1:
				finalMessageString = "发表了文章";
				break;
			case 5:
				finalMessageString = "删除了文章";
				break;
			case 6:
				finalMessageString = "还原了文章";
				break;
			case 7:
			case 22:
				finalMessageString = jsonObject.getString("comment");
				break;
			}
		} catch (Exception e) {
		}
		return finalMessageString;
	}

}
