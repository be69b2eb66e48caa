/*
 * Declares one call that takes a read flag, an order, a progress flag, a handle type and a page
 * size, and returns notification items.
 */
package com.telririo.vbuluo.network.api;

import com.telririo.vbuluo.model.NotificationMyItem;

import java.util.ArrayList;

public interface IGetMessageList {
	public ArrayList<NotificationMyItem> getnotification(boolean isRead,
			int order, boolean isShowProgress, int handleType,
			int pageSize);

}
