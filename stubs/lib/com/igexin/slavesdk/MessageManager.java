// Stand-in for the Getui push SDK (an outside service): starts nothing and hands out no client id by itself. What the
// Getui service would hand the app (a client id, a payload) reaches the app's receiver only when given to
// sendClientId/sendPayload, as the SDK's own broadcast; nothing leaves the device.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;

public class MessageManager {
	/** The app id in the action of the receiver's intent filter (AndroidManifest.xml). */
	public static final String APP_ID = "GETUI_APP_ID_PLACEHOLDER";
	private static final MessageManager INSTANCE = new MessageManager();

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}

	/** The SDK's "client id" broadcast (action 10002). */
	public void sendClientId(Context context, String clientId) {
		context.sendBroadcast(intent(context, 10002).putExtra("clientid", clientId));
	}

	/** The SDK's "payload" broadcast (action 10001) for a pass-through message. */
	public void sendPayload(Context context, byte[] payload) {
		context.sendBroadcast(intent(context, 10001).putExtra("payload", payload));
	}

	private static Intent intent(Context context, int action) {
		return new Intent("com.igexin.sdk.action." + APP_ID).setPackage(context.getPackageName()).putExtra("action",
				action);
	}
}
