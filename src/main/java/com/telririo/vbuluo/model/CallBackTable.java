/*
 * One row of the afinal table callbacktable, holding a stored QQ sign-in. id is the key column and
 * has no accessor here, while openid, access_token and retireTime are set and read through plain
 * setters and getters.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

/**
 * The stored QQ sign-in, kept until retireTime (milliseconds).
 */
@Table(name = "callbacktable")
public class CallBackTable {
	@Id(column = "id")
	private int id;
	private String openid;
	private String access_token;
	private long retireTime;

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public long getRetireTime() {
		return retireTime;
	}

	public void setRetireTime(long retireTime) {
		this.retireTime = retireTime;
	}

}
