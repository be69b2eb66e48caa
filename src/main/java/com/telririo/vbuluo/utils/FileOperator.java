/*
 * Moves file bytes between local storage and the server. Every transfer runs through the private
 * copy loop, which reads an 8 KB buffer until end of stream. copyFile pairs that loop with the
 * quiet close, so a failing close cannot change its result. uploadFile wraps the loop in a
 * hand-built multipart/form-data request and returns the server's reply only once it parses as a
 * JSON object. Reading an image from external storage returns null instead of throwing when the
 * file is absent.
 */
package com.telririo.vbuluo.utils;

import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class FileOperator {

	/** 把 src 复制为 destDir/newName（目录不存在时创建），返回是否成功 */
	public static boolean copyFile(File src, File destDir, String newName) {
		if (src == null || !src.isFile()) {
			return false;
		}
		// If mkdirs fails, the FileOutputStream below throws and the method returns false.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			// An existing file named newName is truncated and overwritten.
			out = new FileOutputStream(new File(destDir, newName));
			copy(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Both streams are closed even when opening the second one failed, because close skips
			// null.
			close(in);
			close(out);
		}
	}

	/** 读取外部存储下 dir 目录中的图片，如 ("/Vbuluo2.0/", "_tempavatar.jpg")；没有时为 null */
	public static Drawable readFromSD2Output(String dir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory().getPath() + dir, fileName);
		if (!file.isFile()) {
			return null;
		}
		return Drawable.createFromPath(file.getPath());
	}

	/**
	 * 以 multipart/form-data（字段 upfile）把文件 POST 到 url，返回服务器的 JSON 应答（上传的资源）。
	 */
	public static String uploadFile(String filePath, String url)
			throws ClientProtocolException, IOException, JSONException {
		File file = new File(filePath);
		// A random boundary makes it unlikely that the delimiter line also appears inside the
		// file's bytes.
		String boundary = "----vbuluo" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"upfile\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The leading CRLF ends the file part, and the trailing "--" marks it as the last
			// part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			// The body must be fully written and closed before getResponseCode sends the request
			// and waits for the reply.
			out.close();

			int code = conn.getResponseCode();
			// Any status outside 200–299, such as 413 or 500, becomes an IOException, and the
			// response body is then never read.
			if (code < 200 || code >= 300) {
				throw new IOException("upload failed: HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream res = conn.getInputStream();
			try {
				copy(res, body);
			} finally {
				res.close();
			}
			String json = body.toString("UTF-8");
			// Parsing only checks the shape: a reply that is not a JSON object throws
			// JSONException, and otherwise the raw text is returned unchanged.
			new JSONObject(json); // 应答须为 JSON 对象
			return json;
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
