// Replacement for the afinal library (not served by any registry): the callbacks of a FinalHttp request,
// all called on the main thread.
package com.telririo.vbuluo.utils.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onStart() {
	}

	/** count is the body length (-1 if unknown), current the bytes read so far. */
	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status, or 0 when no answer came. */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
