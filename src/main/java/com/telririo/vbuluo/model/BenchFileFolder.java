package com.telririo.vbuluo.model;

/**
 * A folder of the workbench files.
 */
public class BenchFileFolder {
	private int folderId;
	private String name;
	private long createTime;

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

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
