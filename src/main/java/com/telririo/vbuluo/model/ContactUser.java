package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * A phone-book contact with its numbers; showGps marks it chosen for the invitation.
 */
public class ContactUser {
	private String nickName;
	private ArrayList<String> phone;
	private boolean showGps;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public ArrayList<String> getPhone() {
		return phone;
	}

	public void setPhone(ArrayList<String> phone) {
		this.phone = phone;
	}

	public boolean isShowGps() {
		return showGps;
	}

	public void setShowGps(boolean showGps) {
		this.showGps = showGps;
	}

}
