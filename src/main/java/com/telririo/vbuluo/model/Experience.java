package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * The organization part of a person's profile.
 */
@SuppressWarnings("serial")
public class Experience implements Serializable {
	private String organization;
	private String address;

	public String getOrganization() {
		return organization;
	}

	public String getAddress() {
		return address;
	}

}
