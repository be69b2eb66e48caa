/*
 * Read-only sign-in result with no setters; CallBackTable keeps openid and access_token beside its
 * own retireTime.
 */
package com.telririo.vbuluo.model;

/**
 * What the QQ sign-in hands back.
 */
public class CallBackInfo {
	private String openid;
	private String access_token;
	private long expires_in;

	public String getOpenid() {
		return openid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public long getExpires_in() {
		return expires_in;
	}

}
