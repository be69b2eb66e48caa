package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * The workbench's categories, each with its cards.
 */
public class CategoryTasks {
	private ArrayList<Category> categoryList;

	public ArrayList<Category> getCategoryList() {
		return categoryList;
	}

}
