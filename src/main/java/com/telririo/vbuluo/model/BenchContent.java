package com.telririo.vbuluo.model;

/**
 * What the upload returns for a file put into a note.
 */
public class BenchContent {
	private String key;
	private String mimeType;
	private int resourceId;
	private String name;

	public String getKey() {
		return key;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getName() {
		return name;
	}

}
