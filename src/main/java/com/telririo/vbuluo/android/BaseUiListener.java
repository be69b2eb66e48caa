/*
 * Tencent UI callback that logs a completed response's JSON under tag "onc" and ignores cancel and
 * error; doComplete logs under "do".
 */
package com.telririo.vbuluo.android;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class BaseUiListener implements IUiListener{

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onComplete(JSONObject response) {
		String s = response.toString();
		Log.w("onc", s);
	}

	@Override
	public void onError(UiError e) {
	}
	protected void doComplete(JSONObject values) {
		String s = values.toString();
		Log.w("do", s);
	}

}
