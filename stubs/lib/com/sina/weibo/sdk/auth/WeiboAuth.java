// Stand-in for the Weibo sign-in SDK (an outside service): the app's sign-in settings, unused since nothing signs in.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
