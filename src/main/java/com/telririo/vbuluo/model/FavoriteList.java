/*
 * Holds a list of boards; this class gives no accessor for it.
 */
package com.telririo.vbuluo.model;

import java.util.ArrayList;

/**
 * The favourite boards.
 */
public class FavoriteList {
	private ArrayList<Board> favoriteList;
}
