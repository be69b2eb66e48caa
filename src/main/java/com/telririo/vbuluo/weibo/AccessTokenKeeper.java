package com.telririo.vbuluo.weibo;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.telririo.vbuluo.utils.SpUtils;

/**
 * Keeps the Weibo sign-in token. The same store already lives in SpUtils (writeAccessToken,
 * readAccessToken); this class is the other name the login screen uses and hands on to it.
 */
public class AccessTokenKeeper {

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SpUtils.writeAccessToken(context, token);
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		return SpUtils.readAccessToken(context);
	}
}
