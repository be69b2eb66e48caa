// Stand-in for the WeChat SDK (a host app): takes the share request and goes no further.
package com.tencent.mm.sdk.openapi;

public class IWXAPI {
	/** The last request any instance was handed. */
	public static volatile SendMessageToWX.Req lastReq;

	public void registerApp(String appId) {
	}

	public void sendReq(SendMessageToWX.Req req) {
		lastReq = req;
	}
}
