package com.telririo.vbuluo.model;

import java.io.Serializable;

/**
 * A message pushed over the websocket, passed on in the "wsMessage" extra of the notification
 * broadcast: data is the new notification.
 */
public class WSMessage implements Serializable {

	private NotificationMyItem data;

	public NotificationMyItem getData() {
		return data;
	}

}
