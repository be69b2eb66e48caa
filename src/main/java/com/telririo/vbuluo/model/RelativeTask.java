/*
 * Summarises a related card: its id, board, title, workload, a due time held as a long, an int
 * checked state, a list of user ids, and three string fields for linking, evaluation and
 * subscription. Every member is a plain accessor. Numbers default to 0, and the strings and the
 * list to null until set.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RelativeTask implements Serializable {

    private int cardId;
    private int boardId;
    private String cardTitle;
    private double workload;
    private long dueTime;
    private int checked;
    private String linked;
    
 
	private String canEvaluate;
    
    private ArrayList<Integer> userList;
    
    private String subscribe;
    

    public String getSubscribe() {
		return subscribe;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public ArrayList<Integer> getUserList() {
		return userList;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through
	 * getUserList. Its Integer elements may be null.
	 */
	public void setUserList(ArrayList<Integer> userList) {
		this.userList = userList;
	}

	public String getCanEvaluate() {
		return canEvaluate;
	}

	public void setCanEvaluate(String canEvaluate) {
		this.canEvaluate = canEvaluate;
	}

	public String getLinked() {
        return linked;
    }

    public void setLinked(String linked) {
        this.linked = linked;
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public int getBoardId() {
        return boardId;
    }

    public void setBoardId(int boardId) {
        this.boardId = boardId;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public long getDueTime() {
        return dueTime;
    }

    public void setDueTime(long dueTime) {
        this.dueTime = dueTime;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    public double getWorkload() {
        return workload;
    }

    public void setWorkload(double workload) {
        this.workload = workload;
    }


}
