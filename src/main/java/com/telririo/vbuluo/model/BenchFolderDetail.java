package com.telririo.vbuluo.model;

/**
 * The folder whose files a folder listing holds.
 */
public class BenchFolderDetail {
	private int folderId;
	private String name;

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
