// Replacement for the afinal library (not served by any registry): HTTP requests over HttpURLConnection on a
// background pool; the AjaxCallBack is called on the main thread. The body comes back as a String (UTF-8), or as
// the File written for download. A status of 300 or more is a failure with errorNo = that status; no answer at
// all is a failure with errorNo 0.
package com.telririo.vbuluo.utils.afinal;

import android.os.Handler;
import android.os.Looper;

import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;
import com.telririo.vbuluo.utils.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Every request method funnels into send. send copies the headers added so far and swaps a null
 * callback for an empty one. It posts onStart to the main looper, then runs the exchange on a
 * shared daemon pool. GET parameters are appended to the query string, while POST parameters
 * become a form-encoded or chunked multipart body. The reply streams into memory or into the
 * target file, with onLoading posted at most once a second and once more at the end; then
 * onSuccess or onFailure is posted.
 */
public class FinalHttp {
	private static final int TIMEOUT = 10 * 1000;
	private static final long RATE = 1000; // at most one onLoading a second while the body is read
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalHttp");
			t.setDaemon(true);
			return t;
		}
	});
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void get(String url, AjaxCallBack<? extends Object> callBack) {
		get(url, null, callBack);
	}

	public void get(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		String query = params == null ? "" : params.getParamString();
		if (query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
		send("GET", url, null, null, callBack);
	}

	public void post(String url, AjaxCallBack<? extends Object> callBack) {
		post(url, null, callBack);
	}

	public void post(String url, AjaxParams params, AjaxCallBack<? extends Object> callBack) {
		send("POST", url, params, null, callBack);
	}

	/** Writes the body to target (replacing it) and passes that File to onSuccess. */
	public void download(String url, String target, AjaxCallBack<File> callBack) {
		send("GET", url, null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private void send(final String method, final String url, final AjaxParams params, final File target,
			AjaxCallBack<? extends Object> callBack) {
		final AjaxCallBack<Object> cb = callBack != null ? (AjaxCallBack<Object>) callBack : new AjaxCallBack<Object>() {};
		final Handler main = new Handler(Looper.getMainLooper());
		final Map<String, String> hs = new LinkedHashMap<String, String>(headers);
		main.post(new Runnable() {
			public void run() {
				cb.onStart();
			}
		});
		POOL.execute(new Runnable() {
			public void run() {
				int status = 0;
				Object result;
				Throwable error;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						conn.setConnectTimeout(TIMEOUT);
						conn.setReadTimeout(TIMEOUT);
						conn.setRequestMethod(method);
						for (Map.Entry<String, String> h : hs.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
						if (params != null) writeBody(conn, params);
						status = conn.getResponseCode();
						if (status >= 300) throw new IOException("response status error code:" + status);
						result = readBody(conn, target, main, cb);
						post(main, cb, result, null, 0);
						return;
					} finally {
						conn.disconnect();
					}
				} catch (Throwable e) {
					error = e;
				}
				post(main, cb, null, error, status);
			}
		});
	}

	private static void writeBody(HttpURLConnection conn, AjaxParams params) throws IOException {
		conn.setDoOutput(true);
		String boundary = null;
		if (params.isMultipart()) {
			boundary = "----FinalHttp" + System.nanoTime();
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setChunkedStreamingMode(8192);
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		}
		OutputStream out = conn.getOutputStream();
		try {
			if (boundary != null) params.writeMultipart(out, boundary);
			else out.write(params.getParamString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private static Object readBody(HttpURLConnection conn, File target, Handler main, final AjaxCallBack<Object> cb)
			throws IOException {
		final long count = conn.getContentLength();
		OutputStream out;
		if (target != null) {
			if (target.getParentFile() != null) target.getParentFile().mkdirs();
			out = new FileOutputStream(target);
		} else {
			out = new ByteArrayOutputStream();
		}
		InputStream in = conn.getInputStream();
		try {
			byte[] buf = new byte[8192];
			long current = 0, last = System.currentTimeMillis();
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				current += n;
				if (System.currentTimeMillis() - last >= RATE) {
					last = System.currentTimeMillis();
					loading(main, cb, count, current);
				}
			}
			loading(main, cb, count, current);
		} finally {
			in.close();
			out.close();
		}
		return target != null ? target : ((ByteArrayOutputStream) out).toString("UTF-8");
	}

	private static void loading(Handler main, final AjaxCallBack<Object> cb, final long count, final long current) {
		main.post(new Runnable() {
			public void run() {
				cb.onLoading(count, current);
			}
		});
	}

	private static void post(Handler main, final AjaxCallBack<Object> cb, final Object result, final Throwable error,
			final int status) {
		main.post(new Runnable() {
			public void run() {
				if (error == null) cb.onSuccess(result);
				else cb.onFailure(error, status, error.getMessage());
			}
		});
	}
}
