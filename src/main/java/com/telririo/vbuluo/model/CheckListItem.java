/*
 * Mutable checklist item whose ids, flags and dueTime are boxed, so an absent value stays null
 * instead of 0; getItemId is the only getter that unboxes, giving 0 for null. jsonToCLItems turns
 * a JSON array into a list of items through the shared JsonTools.gson and never returns null.
 */
package com.telririo.vbuluo.model;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.telririo.vbuluo.utils.JsonTools;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * One item of a checklist. completed is 1 when done; dueTime (milliseconds) is null when unset.
 */
@SuppressWarnings("serial")
public class CheckListItem implements Serializable {
	private Integer itemId;
	private Integer checkId;
	private Integer cardId;
	private String itemName;
	private String createTime;
	private String updateTime;
	private Integer completed;
	private Integer deleted;
	private Long dueTime;
	/**
	 * userId and workload are primitives, so when unset they read as 0 and 0.0, unlike the boxed
	 * fields above.
	 */
	private int userId;
	private double workload;

	/**
	 * A null itemId is reported as 0, so a missing id and an id of 0 look the same to callers.
	 */
	public int getItemId() {
		return itemId != null ? itemId : 0;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public Integer getCheckId() {
		return checkId;
	}

	public void setCheckId(Integer checkId) {
		this.checkId = checkId;
	}

	public Integer getCardId() {
		return cardId;
	}

	public void setCardId(Integer cardId) {
		this.cardId = cardId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public Integer getCompleted() {
		return completed;
	}

	public void setCompleted(Integer completed) {
		this.completed = completed;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public Long getDueTime() {
		return dueTime;
	}

	public void setDueTime(Long dueTime) {
		this.dueTime = dueTime;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public double getWorkload() {
		return workload;
	}

	public void setWorkload(double workload) {
		this.workload = workload;
	}

	/**
	 * The items of a checklist's "itemList" JSON array; an empty list when it does not parse.
	 */
	public static ArrayList<CheckListItem> jsonToCLItems(String json) {
		ArrayList<CheckListItem> items = null;
		try {
			// The anonymous TypeToken subclass keeps the element type, so gson creates
			// CheckListItem objects rather than generic maps.
			items = JsonTools.gson.fromJson(json, new TypeToken<ArrayList<CheckListItem>>() {
			}.getType());
		} catch (JsonParseException e) {
			e.printStackTrace();
		}
		// Both a null result from gson, for example for null json, and a caught parse failure end
		// as a new empty list.
		return items != null ? items : new ArrayList<CheckListItem>();
	}

}
