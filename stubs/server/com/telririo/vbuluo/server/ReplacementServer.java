// Part of the replacement of the app's server: HTTP and the notification websocket on one port of 127.0.0.1.
package com.telririo.vbuluo.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoWSD;

/**
 * Routes method + path to the handlers of the API classes. Paths under /vbuluo-api (and -v4) must carry a
 * valid HmacUtil signature of a token pair this server issued (else 401); the rest is unsigned.
 * Start: {@code java ReplacementServer [port]} (default 8089), or {@link #launch(int)} in-process (0 = any port).
 */
public class ReplacementServer extends NanoWSD {

	public static final String WS_PATH = "/tabula-router/servlet/routerWebSocketServlet";
	static final Gson GSON = new Gson();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A handler answers with a body object (serialised as JSON unless it is a Reply) or throws ApiError. */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** An answer with a given status, content type and bytes. */
	public static class Reply {
		final Response.Status status;
		final String type;
		final byte[] data;

		public Reply(Response.Status status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}

		public static Reply text(String text) {
			return text(Response.Status.OK, text);
		}

		public static Reply text(Response.Status status, String text) {
			return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A failure answered as {"code": status, "message": ...}. */
	public static class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		public ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One uploaded file of a multipart body. */
	public static class Part {
		public String filename, contentType;
		public byte[] data;
	}

	/** The parsed request. */
	public static class Req {
		public String method, path;
		public final Map<String, String> query = new HashMap<String, String>(), form = new HashMap<String, String>(),
				vars = new HashMap<String, String>();
		public final Map<String, Part> files = new HashMap<String, Part>();
		public Map<String, String> headers;
		public byte[] body = new byte[0];
		/** The signed-in user and token (signed paths only). */
		public Store.User user;
		public Store.Token token;

		/** A form field, else a query parameter, else null. */
		public String param(String name) {
			String v = form.get(name);
			return v != null ? v : query.get(name);
		}

		public String need(String name) {
			String v = param(name);
			if (v == null || v.trim().isEmpty()) throw new ApiError(400, "缺少参数 " + name);
			return v.trim();
		}

		public int intVar(String name) {
			try {
				return Integer.parseInt(vars.get(name));
			} catch (NumberFormatException e) {
				throw new ApiError(404, "not found");
			}
		}
	}

	private static class Route {
		String method;
		String[] segs;
		Handler handler;
	}

	private final Store store = new Store();
	private final List<Route> routes = new ArrayList<Route>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	/** The team feeds, which notes and cards move too. */
	final TeamsApi teams = new TeamsApi(this);
	String appVersion = "1.0", mustUpdateAndroid = "10";

	public ReplacementServer(int port) {
		super("127.0.0.1", port);
		new AccountApi(this).register();
		new FilesApi(this).register();
		teams.register();
		new CardsApi(this).register();
		new NotesApi(this).register();
		new MessagesApi(this).register();
	}

	public static void main(String[] args) throws Exception {
		ReplacementServer s = launch(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Replacement server on " + s.url());
		Thread.currentThread().join();
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port; see {@link #port()}). */
	public static ReplacementServer launch(int port) throws IOException {
		ReplacementServer s = new ReplacementServer(port);
		s.start(0, true); // no read timeout, so idle websockets stay open
		return s;
	}

	public int port() {
		return getListeningPort();
	}

	/** What the app stores as its server URL. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public Store store() {
		return store;
	}

	/**
	 * Adds a route. The pattern's segments are literal, "{name}" (one segment, read with Req.vars) or a last
	 * "{name*}" (the rest of the path). Method "*" takes GET and POST.
	 */
	public void route(String method, String pattern, Handler handler) {
		Route r = new Route();
		r.method = method;
		r.segs = pattern.substring(1).split("/");
		r.handler = handler;
		routes.add(r);
	}

	// ---- test hooks (only a test's own call uses them) ----

	/** Makes every later request signed with this access token answer 401. */
	public synchronized void expireToken(String access) {
		Store.Token t = store.tokens.get(access);
		if (t != null) t.expired = true;
	}

	/** What the version files say: the newest version name and the lowest allowed one without dots. */
	public synchronized void setAppVersion(String version, String mustUpdateAndroid) {
		this.appVersion = version;
		this.mustUpdateAndroid = mustUpdateAndroid;
	}

	/**
	 * Pushes a notification (NotificationMyItem fields) as a WSMessage {"data": ...} to the sockets of the
	 * user. Returns how many sockets it went to.
	 */
	public int push(int userId, JsonObject notification) {
		JsonObject msg = new JsonObject();
		msg.add("data", notification);
		String text = msg.toString();
		int n = 0;
		for (Socket s : sockets) {
			if (s.userId == userId) {
				try {
					s.send(text);
					n++;
				} catch (IOException e) {
					sockets.remove(s);
				}
			}
		}
		return n;
	}

	/**
	 * Makes a notification for a user (NotificationMyItem fields: communityId, teamId, teamName, actionType,
	 * objectType, objectId, objectName, detail, fromNickName): stores it unread and pushes it.
	 */
	public synchronized JsonObject notifyUser(int userId, JsonObject item) {
		JsonObject n = item.deepCopy();
		long now = System.currentTimeMillis();
		n.addProperty("notificationId", store.newId());
		n.addProperty("userId", userId);
		n.addProperty("markread", 0);
		n.addProperty("createTime", now);
		n.addProperty("updateTime", now);
		store.notifications.add(n);
		push(userId, n);
		return n;
	}

	/** A JSON object from key, value, key, value... (keeps the order). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A fresh random hex string of n bytes. */
	static String hex(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return toHex(b);
	}

	static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String md5(String s) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new token pair for the user (what login answers as access and secret). */
	Store.Token issueToken(int userId) {
		Store.Token t = new Store.Token();
		t.access = hex(16);
		t.secret = hex(20);
		t.userId = userId;
		store.tokens.put(t.access, t);
		return t;
	}

	// ---- HTTP ----

	@Override
	public Response serve(IHTTPSession session) {
		if (isWebsocketRequested(session) && !WS_PATH.equals(session.getUri())) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no websocket here");
		}
		return super.serve(session);
	}

	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		return false;
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		Req req = new Req();
		Reply reply;
		try {
			req.method = session.getMethod().name();
			req.path = session.getUri();
			req.headers = session.getHeaders();
			String rawQuery = session.getQueryParameterString();
			parseUrlEncoded(rawQuery, req.query);
			readBody(session, req);
			Object out;
			synchronized (this) {
				out = dispatch(req, rawQuery);
			}
			reply = out instanceof Reply ? (Reply) out
					: new Reply(Response.Status.OK, "application/json; charset=UTF-8",
							GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
		} catch (ApiError e) {
			reply = error(e.status, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, String.valueOf(e));
		}
		return newFixedLengthResponse(reply.status, reply.type, new ByteArrayInputStream(reply.data), reply.data.length);
	}

	private static Reply error(int status, String message) {
		Map<String, Object> m = obj("code", status, "message", message);
		Response.Status st = Response.Status.lookup(status);
		return new Reply(st != null ? st : Response.Status.INTERNAL_ERROR, "application/json; charset=UTF-8",
				GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
	}

	private Object dispatch(Req req, String rawQuery) throws Exception {
		String[] segs = req.path.substring(1).split("/", -1);
		boolean pathKnown = false;
		for (Route r : routes) {
			if (!match(r.segs, segs, req.vars)) continue;
			pathKnown = true;
			if (!r.method.equals("*") && !r.method.equals(req.method)) continue;
			if (req.path.startsWith("/vbuluo-api")) checkSignature(req, rawQuery);
			return r.handler.handle(req);
		}
		throw new ApiError(pathKnown ? 405 : 404, "no such endpoint: " + req.method + " " + req.path);
	}

	private static boolean match(String[] pattern, String[] segs, Map<String, String> vars) {
		vars.clear();
		for (int i = 0; i < pattern.length; i++) {
			String p = pattern[i];
			if (p.startsWith("{") && p.endsWith("*}")) {
				if (i >= segs.length) return false;
				StringBuilder rest = new StringBuilder(segs[i]);
				for (int j = i + 1; j < segs.length; j++) rest.append('/').append(segs[j]);
				vars.put(p.substring(1, p.length() - 2), rest.toString());
				return true;
			}
			if (i >= segs.length) return false;
			if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), segs[i]);
			else if (!p.equals(segs[i])) return false;
		}
		return pattern.length == segs.length;
	}

	/** The HmacUtil scheme: HMAC-SHA1(hex-decoded secret, path?query up to "&signature="), lowercase hex. */
	private void checkSignature(Req req, String rawQuery) {
		String q = rawQuery == null ? "" : rawQuery;
		int at = q.lastIndexOf("&signature=");
		Store.Token t = store.tokens.get(req.query.get("access_token"));
		if (at < 0 || t == null || t.expired) throw new ApiError(401, "token 无效或已过期");
		String signed = req.path + "?" + q.substring(0, at);
		String expected;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			byte[] key = new byte[t.secret.length() / 2];
			for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(t.secret.substring(2 * i, 2 * i + 2), 16);
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			expected = toHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!expected.equals(q.substring(at + "&signature=".length()))) throw new ApiError(401, "签名错误");
		req.token = t;
		req.user = store.users.get(t.userId);
	}

	// ---- request bodies: form, multipart (FinalHttp sends it chunked, which nanohttpd 2.3.1 does not read) ----

	private static void readBody(IHTTPSession session, Req req) throws IOException {
		Map<String, String> h = session.getHeaders();
		InputStream in = session.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (String.valueOf(h.get("transfer-encoding")).toLowerCase(Locale.ROOT).contains("chunked")) {
			for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0;) {
				copy(in, out, size);
				line(in);
			}
			while (!line(in).isEmpty()) {
				// trailers
			}
		} else if (h.containsKey("content-length")) {
			copy(in, out, Long.parseLong(h.get("content-length").trim()));
		}
		req.body = out.toByteArray();
		String type = String.valueOf(h.get("content-type"));
		if (type.startsWith("multipart/form-data")) {
			parseMultipart(req, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		} else if (type.startsWith("application/x-www-form-urlencoded")) {
			parseUrlEncoded(new String(req.body, StandardCharsets.UTF_8), req.form);
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int k = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (k < 0) throw new IOException("body cut short");
			out.write(buf, 0, k);
			n -= k;
		}
	}

	static void parseUrlEncoded(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				into.put(k, v);
			}
		}
	}

	private static void parseMultipart(Req req, String boundary) {
		byte[] b = req.body;
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
			start += 2; // CRLF
			int next = indexOf(b, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the delimiter
			byte[] data = new byte[Math.max(0, dataEnd - headEnd - 4)];
			System.arraycopy(b, headEnd + 4, data, 0, data.length);
			String name = headerParam(head, "name"), filename = headerParam(head, "filename");
			if (filename != null) {
				Part p = new Part();
				p.filename = filename;
				p.data = data;
				for (String l : head.split("\r\n")) {
					if (l.toLowerCase(Locale.ROOT).startsWith("content-type:")) p.contentType = l.substring(13).trim();
				}
				req.files.put(name, p);
			} else if (name != null) {
				req.form.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 4;
		return head.substring(s, head.indexOf('"', s));
	}

	private static int indexOf(byte[] b, byte[] pat, int from) {
		outer: for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (b[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- websocket ----

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		Map<String, String> q = new HashMap<String, String>();
		parseUrlEncoded(handshake.getQueryParameterString(), q);
		int userId = 0;
		synchronized (this) {
			Store.Token t = store.tokens.get(q.get("access_token"));
			if (t != null && !t.expired) userId = t.userId;
		}
		return new Socket(handshake, userId);
	}

	private class Socket extends WebSocket {
		final int userId;

		Socket(IHTTPSession handshake, int userId) {
			super(handshake);
			this.userId = userId;
		}

		@Override
		protected void onOpen() {
			sockets.add(this);
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			sockets.remove(this);
		}

		@Override
		protected void onMessage(WebSocketFrame message) {
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException e) {
			sockets.remove(this);
		}
	}
}
