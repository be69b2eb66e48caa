/*
 * Model of one row of the user table, marked for the afinal SQLite annotations, and also built
 * from JSON. jsonToSingleUser parses one JSON object and jsonToUsers parses a JSON array with the
 * same per-field rules, copying only ten keys: userId, email, custom, identify, nickName, avatar,
 * status, updateTime, appKey and latestCommunityId. Every other field stays at its default unless
 * a setter is called. The remaining methods are plain accessors.
 */
package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**User对象：存储user表数据
 */
@Table(name="user")
public class User implements Serializable{
	@Id(column="uId")
	private int uId; //主键
	private Integer userId; //用户id
	private Integer profileId;
	private Integer latestCommunityId;
	private String email; //用户邮箱
	private String phone; //用户手机号
	private Integer loginUId;
	/**
	 * Primitive long, so it reads 0 rather than null when never set.
	 */
	private long mobilePhone1;
	private String custom; //用户自定义类型
	private String pinyin; //用户名拼音全称
	private Integer identify; //用户身份标识
	private String nickName; //用户昵称
	private String avatar; //用户头像
	private Integer status; //用户状态
	private Integer role; //用户权限
	private Integer communityId; //用户加入的社区id
	private String appKey;
	private String createTime;
	private String updateTime;

	/**
	 * Only some fields appear here; uId, profileId, loginUId, mobilePhone1, communityId and
	 * createTime are left out.
	 */
	@Override
	public String toString() {
		return "User [userId=" + userId + ", email=" + email + ", phone="
				+ phone +", pinyin="
				+ pinyin +", role="+role + ", custom="
				+ custom + ", identify=" + identify + ", nickName=" + nickName
				+ ", avatar=" + avatar + ", status=" + status + ", appKey="
				+ appKey + ", updateTime=" + updateTime
				+", latestCommunityId="+latestCommunityId + "]";
	}
	/**转化一个用户
	 * 
	 * @param rootJson
	 * @return
	 */
	public static User jsonToSingleUser(String rootJson){
		User user = new User();
		try {
			// If rootJson is not a valid JSON object the exception is caught below and a User with
			// every field unset is returned instead of null.
			JSONObject  items = new JSONObject(rootJson);
			user = new User();
			// Each key is copied only when present, so missing keys leave the field null. A
			// non-numeric value for an int key throws, which stops parsing but keeps the fields
			// already set.
			if (items.has("userId"))
				user.setUserId(items.getInt("userId"));
			if (items.has("email"))
				user.setEmail(items.getString("email"));
			if (items.has("custom"))
				user.setCustom(items.getString("custom"));
			if (items.has("identify"))
				user.setIdentify(items.getInt("identify"));
			if (items.has("nickName"))
				user.setNickName(items.getString("nickName"));
			if (items.has("avatar"))
				user.setAvatar(items.getString("avatar"));
			if (items.has("status"))
				user.setStatus(items.getInt("status"));
			if (items.has("updateTime"))
				user.setUpdateTime(items.getString("updateTime"));
			if (items.has("appKey"))
				user.setAppKey(items.getString("appKey"));
			// optInt is used here, so a value that cannot be read as an int gives 0 instead of
			// throwing; for example "abc" yields latestCommunityId 0.
			if (items.has("latestCommunityId"))
				user.setLatestCommunityId(items.optInt("latestCommunityId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return user;

	}
	/**转化一个用户列表
	 * 
	 * @param rootJson
	 * @return
	 */
	public static ArrayList<User> jsonToUsers(String rootJson){
		// Returned empty, not null, when the input is empty or fails to parse at the first
		// element.
		ArrayList<User> userList = new ArrayList<User>();
		try {
			// Throws JSONException for text that is not a JSON array, which is caught below.
			JSONArray jsonArray = new JSONArray(rootJson);
			for (int i=0;i<jsonArray.length();i++){
				// The cast throws ClassCastException when an element is not an object; that
				// exception is not caught by this method.
				JSONObject  items = (JSONObject) jsonArray.get(i);
				User user = new User();
				if (items.has("userId"))
					user.setUserId(items.getInt("userId"));
				if (items.has("email"))
					user.setEmail(items.getString("email"));
				if (items.has("custom"))
					user.setCustom(items.getString("custom"));
				if (items.has("identify"))
					user.setIdentify(items.getInt("identify"));
				if (items.has("nickName"))
					user.setNickName(items.getString("nickName"));
				if (items.has("avatar"))
					user.setAvatar(items.getString("avatar"));
				if (items.has("status"))
					user.setStatus(items.getInt("status"));
				if (items.has("updateTime"))
					user.setUpdateTime(items.getString("updateTime"));
				if (items.has("appKey"))
					user.setAppKey(items.getString("appKey"));
				if (items.has("latestCommunityId"))
					user.setLatestCommunityId(items.optInt("latestCommunityId"));
				// A user is added only after all its keys parse, so an element whose int key fails
				// is not added.
				userList.add(user);
			}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return userList;

	}
	public Integer getProfileId() {
		return profileId;
	}
	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}
	public Integer getLoginUId() {
		return loginUId;
	}
	public void setLoginUId(Integer loginUId) {
		this.loginUId = loginUId;
	}
	public long getMobilePhone1() {
		return mobilePhone1;
	}
	public void setMobilePhone1(long mobilePhone1) {
		this.mobilePhone1 = mobilePhone1;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public Integer getRole() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public Integer getLatestCommunityId() {
		return latestCommunityId;
	}

	public void setLatestCommunityId(Integer latestCommunityId) {
		this.latestCommunityId = latestCommunityId;
	}
	public String getAppKey() {
		return appKey;
	}
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCustom() {
		return custom;
	}
	public void setCustom(String custom) {
		this.custom = custom;
	}
	public Integer getIdentify() {
		return identify;
	}
	public void setIdentify(Integer identify) {
		this.identify = identify;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	
	public Integer getCommunityId() {
		return communityId;
	}
	public void setCommunityId(Integer communityId) {
		this.communityId = communityId;
	}
}
