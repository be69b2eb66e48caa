package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * The favourite boards.
 */
public class FavoriteList {
	private ArrayList<Board> favoriteList;

	public ArrayList<Board> getFavoriteList() {
		return favoriteList;
	}

	public void setFavoriteList(ArrayList<Board> favoriteList) {
		this.favoriteList = favoriteList;
	}

}
