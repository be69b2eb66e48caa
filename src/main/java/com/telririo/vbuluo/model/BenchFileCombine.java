package com.telririo.vbuluo.model;

/**
 * One row of the workbench file list: a folder (type 0) or a file.
 */
@SuppressWarnings("serial")
public class BenchFileCombine extends BenchFile {
	private int type;

	public int getType() {
		return type;
	}
}
