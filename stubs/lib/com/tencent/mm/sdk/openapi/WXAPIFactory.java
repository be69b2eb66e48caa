// Stand-in for the WeChat SDK (a host app): hands out an API that takes share requests and goes no further.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI();
	}
}
