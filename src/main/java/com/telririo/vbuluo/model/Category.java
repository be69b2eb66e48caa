/*
 * Mutable category with an id, a name and its task cards. cardList starts as an empty list, and
 * getCardList returns that same live list, so a caller that adds cards to it changes this category
 * directly.
 */
package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * A workbench task category with its cards.
 */
public class Category {
	private int categoryId;
	private String categoryName;
	private ArrayList<Task> cardList = new ArrayList<Task>();

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public ArrayList<Task> getCardList() {
		return cardList;
	}

	public void setCardList(ArrayList<Task> cardList) {
		this.cardList = cardList;
	}

}
