/*
 * Pairs one folder detail with a list of file entries; both fields start null and the setters
 * store the references they are given, which the getters return unchanged.
 */
package com.telririo.vbuluo.model;

import java.util.ArrayList;

public class BenchFileFolderLists {
	
	private BenchFolderDetail folder;
	
	private ArrayList<BenchFile> hzresourceList;

	public BenchFolderDetail getFolder() {
		return folder;
	}

	public void setFolder(BenchFolderDetail folder) {
		this.folder = folder;
	}

	public ArrayList<BenchFile> getHzresourceList() {
		return hzresourceList;
	}

	public void setHzresourceList(ArrayList<BenchFile> hzresourceList) {
		this.hzresourceList = hzresourceList;
	}
	
	
	
}
