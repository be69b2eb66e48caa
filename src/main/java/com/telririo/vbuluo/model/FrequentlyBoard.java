/*
 * Carries a latest-board list, a favorite list and a hasMore flag. Both lists are null until their
 * setters run, so callers must check them before iterating, and hasMore defaults to false.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FrequentlyBoard implements Serializable {

    private boolean hasMore;
    private ArrayList<Board> latestBoardList;
    private ArrayList<Board> favoriteList;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public ArrayList<Board> getLatestBoardList() {
        return latestBoardList;
    }

    public void setLatestBoardList(ArrayList<Board> latestBoardList) {
        this.latestBoardList = latestBoardList;
    }

    public ArrayList<Board> getFavoriteList() {
        return favoriteList;
    }

    public void setFavoriteList(ArrayList<Board> favoriteList) {
        this.favoriteList = favoriteList;
    }

}
