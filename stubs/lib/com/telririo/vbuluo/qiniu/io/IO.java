// Replacement for the Qiniu upload SDK: posts the file as multipart (token, key, params, file) to the app's server.
package com.telririo.vbuluo.qiniu.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telririo.vbuluo.qiniu.auth.JSONObjectRet;
import com.telririo.vbuluo.qiniu.utils.QiniuException;
import com.telririo.vbuluo.utils.WebApi;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class IO {
	/** Where uploads go, under the server address WebApi.VBULUO_DOMIAN. */
	public static final String UP_PATH = "/qiniu/upload";

	/** Uploads on a new thread; ret is called back on the main thread. */
	public static void putFile(final Context context, final String uptoken, final String key,
			final Uri uri, final PutExtra extra, final JSONObjectRet ret) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					final JSONObject resp = upload(context, uptoken, key, uri, extra, ret, main);
					main.post(new Runnable() {
						public void run() {
							ret.onSuccess(resp);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						public void run() {
							ret.onFailure(e instanceof QiniuException ? (QiniuException) e
									: new QiniuException(e.toString(), e));
						}
					});
				}
			}
		}.start();
	}

	private static JSONObject upload(Context context, String uptoken, String key, Uri uri,
			PutExtra extra, final JSONObjectRet ret, Handler main) throws Exception {
		// The callers hand over plain paths parsed as Uris as well as content:// Uris.
		boolean content = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
		String name = uri.getLastPathSegment();
		String mime = content ? context.getContentResolver().getType(uri) : null;
		if (mime == null) mime = URLConnection.guessContentTypeFromName(name);
		if (mime == null) mime = "application/octet-stream";
		byte[] data = readAll(content ? context.getContentResolver().openInputStream(uri)
				: new FileInputStream(new File(uri.getPath())));

		String boundary = "----QiniuBoundary" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		field(head, boundary, "token", uptoken);
		field(head, boundary, "key", key);
		if (extra != null && extra.params != null) {
			for (Map.Entry<String, String> e : extra.params.entrySet()) {
				field(head, boundary, e.getKey(), e.getValue());
			}
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(name).append("\"\r\nContent-Type: ").append(mime).append("\r\n\r\n");
		byte[] headBytes = head.toString().getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		final long total = headBytes.length + data.length + tail.length;

		// Sends to the app's own server, whereas the Qiniu SDK posts uploads to Qiniu's upload
		// host.
		HttpURLConnection conn = (HttpURLConnection) new URL(WebApi.VBULUO_DOMIAN + UP_PATH).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);
			OutputStream out = conn.getOutputStream();
			out.write(headBytes);
			for (int off = 0; off < data.length; off += 8192) {
				int n = Math.min(8192, data.length - off);
				out.write(data, off, n);
				final long sent = headBytes.length + off + n;
				main.post(new Runnable() {
					public void run() {
						ret.onProcess(sent, total);
					}
				});
			}
			out.write(tail);
			out.close();
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : new String(readAll(in), "UTF-8");
			if (code != 200) {
				throw new QiniuException("HTTP " + code + " " + body, null);
			}
			return new JSONObject(body);
		} finally {
			conn.disconnect();
		}
	}

	private static void field(StringBuilder sb, String boundary, String name, String value) {
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value == null ? "" : value).append("\r\n");
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
