package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * An attachment of a task card, listed by its file name.
 */
@SuppressWarnings("serial")
public class Attachment implements Serializable {
	private String name;

	public String getName() {
		return name;
	}

}
