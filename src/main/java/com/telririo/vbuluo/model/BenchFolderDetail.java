package com.telririo.vbuluo.model;

/**
 * The folder whose files a folder listing holds.
 */
public class BenchFolderDetail {
	private int folderId;
	private String name;
}
