package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A task card's rating: one to five stars and a comment.
 */
@SuppressWarnings("serial")
public class Evaluation implements Serializable {
	private int score;
	private String comment;

	public int getScore() {
		return score;
	}

	public String getComment() {
		return comment;
	}

}
