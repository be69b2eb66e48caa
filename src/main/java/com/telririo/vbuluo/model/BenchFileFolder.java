package com.telririo.vbuluo.model;

/**
 * A folder of the workbench files.
 */
public class BenchFileFolder {
	private int folderId;
	private String name;
	private long createTime;
}
