package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A note attachment: the upload answer gives id and fileType, the note's resource list gives
 * resourceId and extension.
 */
public class Resourse implements Serializable {

	private int id;
	private int resourceId;
	private String fileType;
	private String extension;

	public int getId() {
		return id;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getFileType() {
		return fileType;
	}

	public String getExtension() {
		return extension;
	}

}
