/*
 * Models a team together with its member lists and board count. It also turns team and article
 * notifications into short Chinese lines of text. finalMessage chooses between two sets of cases,
 * depending on whether the notification detail parses as a JSON object. Cases that need data from
 * the detail can only be reached when the parse works.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Team implements Serializable {

	/**
	 * The scalar fields are boxed, so each one is null until it is set. Unboxing one that was
	 * never set throws an exception.
	 */
	private Integer teamId;
	private String teamName;
	private String description;
	/**
	 * Despite its name, this is a list of User objects, and it starts empty.
	 */
	private ArrayList<User> tidMemberMap=new ArrayList<User>();
	private Integer privacy;
	private Integer deleted;
	private Integer communityId;
	private String createTime;
	private String updateTime;
	private ArrayList<Integer> userList = new ArrayList<Integer>();
	private Integer boardCount;

	public Integer getTeamId() {

		return teamId;
	}

	public void setTeamId(Integer teamId) {
		this.teamId = teamId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<User> getTidMemberMap() {
		return tidMemberMap;
	}

	public void setTidMemberMap(ArrayList<User> tidMemberMap) {
		this.tidMemberMap = tidMemberMap;
	}

	public Integer getPrivacy() {
		return privacy;
	}

	public void setPrivacy(Integer privacy) {
		this.privacy = privacy;
	}

	public Integer getDeleted() {
		return deleted;
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public Integer getCommunityId() {
		return communityId;
	}

	public void setCommunityId(Integer communityId) {
		this.communityId = communityId;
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

	public ArrayList<Integer> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<Integer> userList) {
		this.userList = userList;
	}

	/**
	 * The text leaves out tidMemberMap and boardCount.
	 */
	@Override
	public String toString() {
		return "Team [teamId=" + teamId + ", teamName=" + teamName
				+ ", description=" + description + ", privacy=" + privacy
				+ ", deleted=" + deleted + ", communityId=" + communityId
				+ ", createTime=" + createTime + ", updateTime=" + updateTime
				+ ", userList=" + userList + "]";
	}

	/**
	 * When the detail cannot be parsed, only action types 3, 4, 5, 6 and 28 produce text, because
	 * their messages need no detail. Any other type gives "".
	 */
	public static String finalMessage(NotificationMyItem myItem) {
		String finalMessageString="";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(myItem.getDetail());
		} catch (Exception e) {
			switch (myItem.getActionType()) {
			case 3:
				finalMessageString="将你加入了团队";

				break;
			case 4:
				finalMessageString="将你移出了团队";
				break;
			case 5:
				finalMessageString="解散了团队";
				break;
			case 6:
				finalMessageString="还原了团队";
				break;	
			case 28:
				finalMessageString="退出了团队";
				break;
				
			}
			return finalMessageString;
		}
		// A missing key leaves the text as "", because the exception is swallowed after the failed
		// assignment.
		try {
			switch (myItem.getActionType()) {
			case 2:
				finalMessageString="将团队 "+jsonObject.getString("oldName")+" 更名为 "+jsonObject.getString("newName");

				break;
			case 3:
				finalMessageString="将你加入了团队";

				break;
			case 4:
				finalMessageString="将你移出了团队";
				break;
			case 5:
				finalMessageString="解散了团队";
				break;
			case 6:
				finalMessageString="还原了团队";
				break;
			case 19:
				// For example, detail {"community":"X"} with action type 19 gives "任命你为 X 团队的管理员".
				finalMessageString="任命你为 "+jsonObject.getString("community")+" 团队的管理员";
				break;
		
			case 20:
				finalMessageString="取消了你的 "+jsonObject.getString("community")+" 团队管理员权限";

				break;
			case 28:
				finalMessageString="退出了团队";

				break;
			case 80:
				finalMessageString="发表了文章《 "+jsonObject.getString("title")+"》";

				break;
			case 83:
				finalMessageString="删除了文章《 "+jsonObject.getString("title")+"》";

				break;
			case 84:
				finalMessageString="在文章《 "+jsonObject.getString("title")+"》中发表评论："+jsonObject.getString("comment");

				break;
			// Types 84 and 85 build the same text, and both need the "title" and "comment" keys.
			case 85:
				finalMessageString="在文章《 "+jsonObject.getString("title")+"》中发表评论："+jsonObject.getString("comment");

				break;
			}
		} catch (Exception e) {
		}
		return finalMessageString;

	}

	public Integer getBoardCount() {
		return boardCount;
	}

	public void setBoardCount(Integer boardCount) {
		this.boardCount = boardCount;
	}

}
