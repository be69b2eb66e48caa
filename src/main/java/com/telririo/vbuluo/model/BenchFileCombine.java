package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * One row of the workbench file list: a folder (type 0) or a file.
 */
@SuppressWarnings("serial")
public class BenchFileCombine implements Serializable {
	private int type;
	private int resourceId;
	private String name;
	private String extension;
	private long resourceSize;
	private int platform;
	private String platpara;
	private long createTime;
	private String objectTypeStr;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public long getResourceSize() {
		return resourceSize;
	}

	public void setResourceSize(long resourceSize) {
		this.resourceSize = resourceSize;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public String getPlatpara() {
		return platpara;
	}

	public void setPlatpara(String platpara) {
		this.platpara = platpara;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getObjectTypeStr() {
		return objectTypeStr;
	}

	public void setObjectTypeStr(String objectTypeStr) {
		this.objectTypeStr = objectTypeStr;
	}

}
