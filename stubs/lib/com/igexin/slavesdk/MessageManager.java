// Stand-in for the Getui push SDK (an outside service): starts nothing and hands out no client id, so GexinSdkMsgReceiver gets no broadcast.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {
	private static final MessageManager INSTANCE = new MessageManager();

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}
}
