/*
 * Carries two result lists side by side, one of folders and one of files; both fields stay null
 * until their setters run, and the getters hand back the stored lists themselves.
 */
package com.telririo.vbuluo.model;

import java.util.ArrayList;

public class BenchFileLists {
	
	private ArrayList<BenchFileFolder> hzfolderList;
	
	private ArrayList<BenchFile> hzresourceList;

	public ArrayList<BenchFileFolder> getHzfolderList() {
		return hzfolderList;
	}

	public void setHzfolderList(ArrayList<BenchFileFolder> hzfolderList) {
		this.hzfolderList = hzfolderList;
	}

	public ArrayList<BenchFile> getHzresourceList() {
		return hzresourceList;
	}

	public void setHzresourceList(ArrayList<BenchFile> hzresourceList) {
		this.hzresourceList = hzresourceList;
	}
	
	
}
