package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A user's profile as the profile responses give it; every value is a string, the phone
 * numbers and birthday (milliseconds) included.
 */
public class Profile implements Serializable {

	private String address;
	private String birthday;
	private String bloodType;
	private String fixlinePhone;
	private String introduction;
	private String mobilePhone1;
	private String mobilePhone2;
	private String nation;
	private String qq;
	private String weibo;
	private String weixin;

	public String getAddress() {
		return address;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getBloodType() {
		return bloodType;
	}

	public String getFixlinePhone() {
		return fixlinePhone;
	}

	public String getIntroduction() {
		return introduction;
	}

	public String getMobilePhone1() {
		return mobilePhone1;
	}

	public String getMobilePhone2() {
		return mobilePhone2;
	}

	public String getNation() {
		return nation;
	}

	public String getQq() {
		return qq;
	}

	public String getWeibo() {
		return weibo;
	}

	public String getWeixin() {
		return weixin;
	}

}
