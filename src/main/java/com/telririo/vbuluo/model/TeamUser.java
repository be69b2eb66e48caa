package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;

/**
 * A team member as the member list gives it, kept in the "teamuser" table. tuId is only the local
 * row key; loginUId marks which logged-in account saved the row.
 */
@Table(name = "teamuser")
public class TeamUser implements Serializable {

	@Id(column = "tuId")
	private int tuId;
	private Integer userId;
	private String nickName;
	private String avatar;
	private String pinyin;
	private int role;
	private Integer loginUId;

	public int getTuId() {
		return tuId;
	}

	public void setTuId(int tuId) {
		this.tuId = tuId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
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

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public Integer getLoginUId() {
		return loginUId;
	}

	public void setLoginUId(Integer loginUId) {
		this.loginUId = loginUId;
	}

}
