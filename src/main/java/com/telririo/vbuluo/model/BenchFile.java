/*
 * Read-only record of one workbench file: nothing in this class assigns a field, so each getter
 * returns whatever the object held when it was created. BenchFileCombine extends it with a type,
 * and being Serializable lets the whole record be passed on as one object.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A file of the workbench. Platform 5 files are served from storage at platpara.
 */
@SuppressWarnings("serial")
public class BenchFile implements Serializable {
	private int resourceId;
	private String name;
	private String extension;
	private long resourceSize;
	private int platform;
	private String platpara;
	private long createTime;
	private String objectTypeStr;

	public int getResourceId() {
		return resourceId;
	}

	public String getName() {
		return name;
	}

	public String getExtension() {
		return extension;
	}

	public long getResourceSize() {
		return resourceSize;
	}

	public int getPlatform() {
		return platform;
	}

	public String getPlatpara() {
		return platpara;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getObjectTypeStr() {
		return objectTypeStr;
	}

}
