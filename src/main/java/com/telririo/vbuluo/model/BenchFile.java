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
