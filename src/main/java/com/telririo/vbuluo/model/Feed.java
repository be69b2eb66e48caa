package com.telririo.vbuluo.model;

/**
 * One entry of a team feed's feed list.
 */
public class Feed {
	private String userName;
	private String detail;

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

}
