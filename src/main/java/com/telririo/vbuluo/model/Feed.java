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

	public String getDetail() {
		return detail;
	}

}
