package com.telririo.vbuluo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.telririo.vbuluo.model.WSMessage;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.JsonTools;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Keeps a websocket open to WebApi.WEBSOCKETURL, signed with the stored token pair so the server
 * knows whose notifications to push, while the message tab lives. Each text message is a WSMessage
 * in JSON; it is broadcast as Setting.TABMESSAGEACTION with the WSMessage under "wsMessage".
 */
public class WebSocketService extends Service {
	private static final String TAG = "WebSocketService";
	private volatile WebSocketClient client;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (client == null) {
			URI uri = serverSocketUri();
			if (uri == null) {
				Log.w(TAG, "no websocket for " + WebApi.WEBSOCKETURL);
				stopSelf();
				return START_NOT_STICKY;
			}
			client = new WebSocketClient(uri) {
				@Override
				public void onOpen(ServerHandshake handshake) {
				}

				@Override
				public void onMessage(String message) {
					WSMessage wsMessage;
					try {
						wsMessage = JsonTools.gson.fromJson(message, WSMessage.class);
					} catch (RuntimeException e) {
						Log.w(TAG, "unreadable message: " + message);
						return;
					}
					if (wsMessage != null && wsMessage.getData() != null) {
						sendBroadcast(new Intent(Setting.TABMESSAGEACTION).putExtra("wsMessage", wsMessage));
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					if (client == this) {
						client = null;
					}
				}

				@Override
				public void onError(Exception ex) {
					Log.w(TAG, "websocket error", ex);
				}
			};
			client.connect();
		}
		return START_STICKY;
	}

	/** The signed websocket URI, or null when it can't be built. */
	private static URI serverSocketUri() {
		try {
			return new URI(HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(),
					WebApi.WEBSOCKETURL));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroy() {
		if (client != null) {
			client.close();
			client = null;
		}
		super.onDestroy();
	}
}
