package com.telririo.vbuluo.model;

import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.io.Serializable;

/**
 * One notification, parsed by gson from the notification list (and the websocket push) and kept
 * in the "notification" table. nId is only the local row key; notificationId is the server's id.
 * detail holds the server's JSON detail until it is replaced by the rendered text before saving.
 */
@Table(name = "notification")
public class NotificationMyItem implements Serializable {

	@Id(column = "nId")
	private int nId;
	private long notificationId;
	private int communityId;
	private long teamId;
	private String teamName;
	private int actionType;
	private int objectType;
	private long objectId;
	private String objectName;
	private String detail;
	private String fromNickName;
	private long createTime;
	private long updateTime;
	private int markread;

	public int getnId() {
		return nId;
	}

	public void setnId(int nId) {
		this.nId = nId;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public int getCommunityId() {
		return communityId;
	}

	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}

	public long getTeamId() {
		return teamId;
	}

	public void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public String getTeamName() {
		return teamName;
	}

	public void setTeamName(String teamName) {
		this.teamName = teamName;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getFromNickName() {
		return fromNickName;
	}

	public void setFromNickName(String fromNickName) {
		this.fromNickName = fromNickName;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public int getMarkread() {
		return markread;
	}

	public void setMarkread(int markread) {
		this.markread = markread;
	}

}
