// Stand-in for the QQ sign-in SDK (an outside service): the sign-in callback.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
