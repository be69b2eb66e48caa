/*
 * Models a board column: it holds the column's own fields and the ordered list of its cards, and
 * builds those objects from server JSON. getTListArray turns a JSON array into bare columns with
 * no cards. depthjsonToTlist turns a JSON array of cards into one column whose apiCards follow a
 * given id order. removeItem then edits that card list in place. finalMessage turns a notification
 * about a column into a short Chinese line of text, based on its action type and JSON detail.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TList implements Serializable {

	private int tlistId;
	//父版块id
	private int boardId;
	//版块名称
	private String tlistTitle;
	// 创建时间
	private Long createTime;
	// 修改时间
	private Long updateTime;

	/**
	 * Kept as the raw string from the "cardOrderList" key; nothing in this class parses it into
	 * ids.
	 */
	private String cardOrderList;

	private int archived;

	private int markComplete;

	/**
	 * Starts as an empty list, so callers can add to it at once. depthjsonToTlist and removeItem
	 * work on this same list object.
	 */
	private ArrayList<Card> apiCards = new ArrayList<Card>();

	public int getTlistId() {
		return tlistId;
	}

	public String getCardOrderList() {
		return cardOrderList;
	}

	public void setCardOrderList(String cardOrderList) {
		this.cardOrderList = cardOrderList;
	}

	public int getMarkComplete() {
		return markComplete;
	}

	public void setMarkComplete(int markComplete) {
		this.markComplete = markComplete;
	}

	public ArrayList<Card> getApiCards() {
		return apiCards;
	}

	public void setApiCards(ArrayList<Card> apiCards) {
		this.apiCards = apiCards;
	}

	public void setTlistId(int tlistId) {
		this.tlistId = tlistId;
	}

	public int getBoardId() {
		return boardId;
	}

	public void setBoardId(int boardId) {
		this.boardId = boardId;
	}

	public String getTlistTitle() {
		return tlistTitle;
	}

	public void setTlistTitle(String tlistTitle) {
		this.tlistTitle = tlistTitle;
	}

	public int getArchived() {
		return archived;
	}

	public void setArchived(int archived) {
		this.archived = archived;
	}

	/**
	 * Returns "" when the detail is not a JSON object, when the action type is not 1, 2, 5 or 6,
	 * or when a key that case needs is missing. Any failure inside the switch is swallowed, and
	 * the string keeps whatever value it had before the failing assignment.
	 */
	public static String finalMessage(NotificationMyItem myItem) {
		String finalMessageString="";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(myItem.getDetail());
		} catch (Exception e) {
			return finalMessageString;
		}
		try {
			switch (myItem.getActionType()) {
			case 1:
				finalMessageString="新建了列 ";
				break;
			case 2:
				// Both keys must be present, or the text stays "". For example, detail
				// {"oldTlistTitle":"A","newTlistTitle":"B"} gives "将列 A 更名为 B".
				finalMessageString="将列 "+jsonObject.getString("oldTlistTitle")+" 更名为 "+jsonObject.getString("newTlistTitle");

				break;
			case 5:
				finalMessageString="删除了列";
				break;
			case 6:
				finalMessageString="还原了列";
				break;
			}
		} catch (Exception e) {
		}
		return finalMessageString;
	}
	
	
	/**
	 * Every listed key is read with a strict getter, so any missing key raises JSONException. Only
	 * JSONException is caught, and the list is then returned holding the columns built before the
	 * failing element. The card list of each column stays empty.
	 */
	public static ArrayList<TList> getTListArray(String json) {

		ArrayList<TList> tlists = new ArrayList<TList>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = (JSONObject) jsonArray.get(i);
				TList tList = new TList();
				tList.setTlistId(o.getInt("tlistId"));
				tList.setBoardId(o.getInt("boardId"));
				tList.setTlistTitle(o.getString("tlistTitle"));
				tList.setCreateTime(o.getLong("createTime"));
				tList.setUpdateTime(o.getLong("updateTime"));
				tList.setCardOrderList(o.getString("cardOrderList"));
				tList.setArchived(o.getInt("archived"));
				tlists.add(tList);
			}
			return tlists;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tlists;

	}

	/**
	 * Runs in two passes: first every card is parsed into a map keyed by cardId, then orderList
	 * picks cards out of the map. If a JSONException happens during the first pass, the ordering
	 * pass never runs, so the returned column has no cards at all.
	 */
	public static TList depthjsonToTlist(String json,Integer[] orderList){
		TList tList = new TList();
		HashMap<Integer, Card> map = new HashMap<Integer, Card>();
		try {
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject o = (JSONObject) jsonArray.get(i);
				Card card = new Card();
				card.setCardId(o.getInt("cardId"));
				card.setBoardId(o.getInt("boardId"));
				card.setTlistId(o.getInt("tlistId"));
				card.setArchived(o.getInt("archived"));
				card.setCardTitle(o.getString("cardTitle"));
				card.setCardContent(o.getString("cardContent"));
				card.setWorkload(o.getDouble("workload"));
				if(o.has("labelIndex")){
					card.setLabelIndex(o.getInt("labelIndex")+1);//0 transform to 1
				}
				if(o.has("createTime")){
					card.setCreateTime(o.getString("createTime"));
				}
				if(o.has("updateTime")){
					card.setUpdateTime(o.getString("updateTime"));
				}
				if(o.has("checked")){
					card.setChecked(o.getInt("checked"));	
				}
				if(o.has("itemTotal")){
					card.setItemTotal(o.getInt("itemTotal"));
				}
				if(o.has("itemCompleted")){
					card.setItemCompleted(o.getInt("itemCompleted"));
				}
				if(o.has("commentCount")){
					card.setCommentCount(o.getInt("commentCount"));
				}
				if(o.has("planTime")){
					card.setPlanTime(o.getLong("planTime"));
				}
				if(o.has("dueTime")){
					card.setDueTime(o.getLong("dueTime"));
				}
				if(o.has("startTime")){
					card.setStartTime(o.getLong("startTime"));
				}
				if(o.has("finishTime")){
					card.setFinishTime(o.getLong("finishTime"));
				}
				if(o.has("fullUserList")){
					ArrayList<User> users = new ArrayList<>();
					// This value is read as a string and then parsed again as a JSON array of user
					// objects. In each user, "userId" is required and "nickName" is optional.
					String fulluser = o.getString("fullUserList");
					JSONArray userArray = new JSONArray(fulluser);
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject object = (JSONObject) userArray.get(j);
						User user = new User();
						user.setUserId(object.getInt("userId"));
						if(object.has("nickName")){
							user.setNickName(object.getString("nickName"));
						}
						users.add(user);
					}
					card.setFullUserList(users);
				} 
				if(o.has("itemUserList")){
					ArrayList<User> users = new ArrayList<>();
					String fulluser = o.getString("itemUserList");
					JSONArray userArray = new JSONArray(fulluser);
					for (int j = 0; j < userArray.length(); j++) {
						JSONObject object = (JSONObject) userArray.get(j);
						User user = new User();
						user.setUserId(object.getInt("userId"));
						if(object.has("nickName")){
							user.setNickName(object.getString("nickName"));
						}
						users.add(user);
					}
					card.setItemUserList(users);
				}
				if(o.has("userList")){
					JSONArray jsonArray2 = new JSONArray(o.getString("userList"));
					ArrayList<Integer> users = new ArrayList<>();
					for(int j = 0; j < jsonArray2.length(); j++){
						users.add(jsonArray2.getInt(j));
					}
					card.setUserList(users);
				}
				// If two cards share an id, the later one replaces the earlier one, so only the
				// last of them can reach the column.
				map.put(card.getCardId(), card);
			}
			// The order and the members of the result come only from orderList. For example, with
			// orderList [7,3,9] and cards 3, 5 and 7 in the JSON, apiCards becomes [7,3]: id 9 has
			// no card and card 5 is not listed.
			for(int order: orderList){
				if(map.get(order) != null){
					tList.getApiCards().add(map.get(order));
				}
			}
			
			return tList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tList;
	
	}
	
	/**
	 * Removes only the first card with the given id and stops there. If no card matches, the list
	 * is left unchanged.
	 */
	public void removeItem(int cardId){
		for(int i = 0 ; i < apiCards.size(); i++){
			Card card = apiCards.get(i);
			if(card.getCardId() == cardId){
				apiCards.remove(i);
				break;
			}
		}
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}
}
