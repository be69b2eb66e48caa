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

	public long getNotificationId() {
		return notificationId;
	}

	public int getActionType() {
		return actionType;
	}

	public int getObjectType() {
		return objectType;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
