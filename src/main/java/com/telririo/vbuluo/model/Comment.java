/*
 * Comment with its author's id and name, its text and a creation time held as a long. The
 * four-argument constructor fills every field; after that, content is the only field with a
 * setter.
 */
package com.telririo.vbuluo.model;

/**
 * A comment on a card or a note.
 */
public class Comment {
	private int userId;
	private String content;
	private String username;
	private long createTime;

	public Comment() {
	}

	public Comment(int userId, String content, String username, long createTime) {
		this.userId = userId;
		this.content = content;
		this.username = username;
		this.createTime = createTime;
	}

	public int getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUsername() {
		return username;
	}

	public long getCreateTime() {
		return createTime;
	}

}
