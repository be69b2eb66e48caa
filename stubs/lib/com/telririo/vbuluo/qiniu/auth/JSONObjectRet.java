// Replacement for the Qiniu SDK's upload callback: IO delivers every call on the main thread.
package com.telririo.vbuluo.qiniu.auth;

import org.json.JSONObject;

import com.telririo.vbuluo.qiniu.utils.QiniuException;

public abstract class JSONObjectRet {

	/** Bytes sent so far of the whole request body. */
	public void onProcess(long current, long total) {
	}

	public abstract void onSuccess(JSONObject resp);

	public abstract void onFailure(QiniuException ex);
}
