/*
 * Holds one checklist tied to a card and a board, with its items, and builds such objects from
 * JSON text. The two static parsers read the same keys into a new instance. jsonToSingleCheckList
 * reads one JSON object, and jsonToCheckList reads an array and makes one instance per element.
 * finalMessage stands apart from them and turns a notification's action type and JSON detail into
 * a display line. Neither parser fills the item order fields.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class CheckList implements Serializable
{
	private Integer checkId;			/* 待办事项的ID */
	private Integer cardId;			/* 卡片ID */
	private Integer boardId; 			/* 面板ID */
	private String checkTitle;			/* 待办事项名称 */
	private String createTime;			/* 创建时间 */
	private String updateTime;			/* 更新时间 */
	private Integer deleted;
	private String deletedTime;
	/**
	 * Starts as an empty list, so it stays non-null unless setItemList is given null. The parsers
	 * replace it only when the JSON has an itemList key.
	 */
	private ArrayList<CheckListItem> itemList=new ArrayList<CheckListItem>();
	
	public Integer[] getItemOrderArray() {
		return itemOrderArray;
	}
	public void setItemOrderArray(Integer[] itemOrderArray) {
		this.itemOrderArray = itemOrderArray;
	}
	private Integer[] itemOrderArray;
	public int getCheckId() {
		return checkId;
	}
	public ArrayList<CheckListItem> getItemList() {
		return itemList;
	}
	public void setItemList(ArrayList<CheckListItem> itemList) {
		this.itemList = itemList;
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
	public Integer getBoardId() {
		return boardId;
	}
	public void setBoardId(Integer boardId) {
		this.boardId = boardId;
	}
	public String getCheckTitle() {
		return checkTitle;
	}
	public void setCheckTitle(String checkTitle) {
		this.checkTitle = checkTitle;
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
	public Integer getDeleted() {
		return deleted;
	}
	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}
	
	public String getDeletedTime() {
		return deletedTime;
	}
	public void setDeletedTime(String deletedTime) {
		this.deletedTime = deletedTime;
	}

	/**
	 * 根据JSON信息生成单一CheckList对象
	 * @param jsonString
	 * @return
	 */
	public static CheckList jsonToSingleCheckList(String jsonString)
	{
		// The object is created before parsing, so a missing key or a value of the wrong type
		// still returns an object. Fields read before the failing key keep their values, later
		// fields stay null, and the error is only printed.
		CheckList checkList = new CheckList();
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			checkList.setCheckId(jsonObject.getInt("checkId"));
			checkList.setBoardId(jsonObject.getInt("boardId"));
			checkList.setCardId(jsonObject.getInt("cardId"));
			checkList.setCheckTitle(jsonObject.getString("checkTitle"));
			checkList.setCreateTime(jsonObject.getString("createTime"));
			checkList.setUpdateTime(jsonObject.getString("updateTime"));
			checkList.setDeleted(jsonObject.getInt("deleted"));
			// Only deletedTime and itemList are optional. Every other key is required, and a
			// missing one jumps straight to the catch.
			if(jsonObject.has("deletedTime"))checkList.setDeletedTime(jsonObject
					.getString("deletedTime"));
			// The itemList value is read as a string and passed to CheckListItem.jsonToCLItems,
			// which builds the item objects.
			if(jsonObject.has("itemList"))checkList.setItemList(CheckListItem
					.jsonToCLItems(jsonObject.getString("itemList")));
			
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return checkList;
	}
	
	/**
	 * 根据用户传来的json字符串，生成CheckList列表
	 * @param json
	 * @return
	 */
	public static ArrayList<CheckList> jsonToCheckList(String json)
	{
		// Text that is not a JSON array returns this empty list.
		ArrayList<CheckList> checkLists=new ArrayList<CheckList>();
		try
		{
			/* 转jsonArray */
			JSONArray jsonArray=new JSONArray(json);
			// An error partway through stops the loop. Checklists already added are returned, and
			// the one being built is dropped because add runs last.
			for (int i = 0; i < jsonArray.length(); i++)
			{
				/* 提取出jsonArray里面每一个jsonObject */
				JSONObject jsonObject=(JSONObject) jsonArray.get(i);
				CheckList checkList=new CheckList();
				checkList.setCheckId(jsonObject.getInt("checkId"));
				checkList.setBoardId(jsonObject.getInt("boardId"));
				checkList.setCardId(jsonObject.getInt("cardId"));
				checkList.setCheckTitle(jsonObject.getString("checkTitle"));
				checkList.setCreateTime(jsonObject.getString("createTime"));
				checkList.setUpdateTime(jsonObject.getString("updateTime"));
				checkList.setDeleted(jsonObject.getInt("deleted"));
				
				/* deletedTime 可能不存在 */
				if(jsonObject.has("deletedTime"))checkList.setDeletedTime(jsonObject
						.getString("deletedTime"));
				
				/* 含有itemList的时候 */
				if(jsonObject.has("itemList"))checkList.setItemList(CheckListItem
						.jsonToCLItems(jsonObject.getString("itemList")));
				
				/* 加入待办事项列表 */
				checkLists.add(checkList);
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return checkLists;
	}
	
	/**
	 * Returns "" when the detail is not valid JSON, when the action type is not 1, 2 or 27, or
	 * when type 2 lacks oldName or newName, because getString throws before the assignment and the
	 * exception is ignored. Example: type 2 with detail {"oldName":"A","newName":"B"} gives "将待办事项
	 * A 更名为 B".
	 */
	public static String finalMessage(NotificationMyItem item)
	{
		String finalMessageString = "";
		JSONObject jsonObject;
		try
		{
			jsonObject = new JSONObject(item.getDetail());
		} catch (Exception e)
		{
			return finalMessageString;
		}

		try
		{
			// 通用字符串"将待办事项  更名为  "
			switch (item.getActionType())
			{
			case 1:
				finalMessageString = "新建了待办事项";
				break;
			case 2:
				finalMessageString = "将待办事项 "
						+ jsonObject.getString("oldName") + " 更名为 "
						+ jsonObject.getString("newName");
				break;
			case 27:
				finalMessageString = "删除了待办事项";
				break;
			default:
				break;
			}
		} catch (Exception e)
		{
		}
		return finalMessageString;
	}
	public String getItemOrderList() {
		return itemOrderList;
	}
	public void setItemOrderList(String itemOrderList) {
		this.itemOrderList = itemOrderList;
	}
	private String itemOrderList;
}
