// Part of the replacement of the app's server: avatars, version files and the Qiniu upload.
package com.telririo.vbuluo.server;

import static com.telririo.vbuluo.server.ReplacementServer.obj;

import com.telririo.vbuluo.server.ReplacementServer.ApiError;
import com.telririo.vbuluo.server.ReplacementServer.Part;
import com.telririo.vbuluo.server.ReplacementServer.Reply;
import com.telririo.vbuluo.server.ReplacementServer.Req;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD.Response.Status;

class FilesApi {
	/** The avatar of a user who has not uploaded one: a 16×16 grey PNG. */
	private static final byte[] DEFAULT_AVATAR = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFElEQVR42mM4QyJgGNUwqmH4agAAWfdkH0+lDlAAAAAASUVORK5CYII=");

	private final ReplacementServer server;
	private final Store st;

	FilesApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		server.route("GET", "/avatar/{path*}", this::avatar);
		server.route("GET", "/download/android/{name}", this::versionFile);
		server.route("GET", "/vbuluo-api-v4/qiniu/uptoken", this::uptoken);
		server.route("POST", "/qiniu/upload", this::upload);
		server.route("GET", "/qiniu/file/{key*}", this::file);
	}

	/** GET /avatar/0/{front}/{back}/{userId}.jpg (Store.avatarPath) → the uploaded avatar, else a grey one. */
	private Object avatar(Req r) {
		String name = r.vars.get("path").replaceAll(".*/", "").replaceAll("\\..*", "");
		Store.User u;
		try {
			u = st.users.get(Integer.parseInt(name));
		} catch (NumberFormatException e) {
			u = null;
		}
		if (u == null) throw new ApiError(404, "没有该头像");
		if (u.avatar == null) return new Reply(Status.OK, "image/png", DEFAULT_AVATAR);
		String type = u.avatarType == null || !u.avatarType.startsWith("image/") ? "image/jpeg" : u.avatarType;
		return new Reply(Status.OK, type, u.avatar);
	}

	/**
	 * GET the version files CheckVersion reads (point WebApi.INFOFILE and MUSTUPDATEFILE here):
	 * *_mustupdate.xml → &lt;android&gt; the lowest version without dots; any other .xml → filename, filetype,
	 * version, description.
	 */
	private Object versionFile(Req r) {
		String name = r.vars.get("name");
		String body;
		if (name.endsWith("_mustupdate.xml")) {
			body = "<update><android>" + server.mustUpdateAndroid + "</android></update>";
		} else if (name.endsWith(".xml")) {
			body = "<update><filename>Vbuluo_2.0.apk</filename><filetype>apk</filetype><version>"
					+ server.appVersion + "</version><description>V部落 " + server.appVersion
					+ "</description></update>";
		} else {
			throw new ApiError(404, "没有该文件");
		}
		return new Reply(Status.OK, "text/xml; charset=UTF-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	/** GET ?oid=&otype= (signed) → {"uptoken": hex}; the callers cut the token out by position. */
	private Object uptoken(Req r) {
		String token = ReplacementServer.hex(16);
		st.uptokens.put(token, new String[] { String.valueOf(r.user.userId), r.param("oid"), r.param("otype") });
		return obj("uptoken", token);
	}

	/**
	 * POST multipart token, key, x:... params, file (unsigned; the uptoken authorises it) → {key, hash,
	 * resourceId, name, mimeType, x:...}. The file is fetched back at /qiniu/file/{key}.
	 */
	private Object upload(Req r) throws Exception {
		String[] owner = st.uptokens.get(r.param("token"));
		if (owner == null) throw new ApiError(401, "invalid upload token");
		Part p = r.files.get("file");
		if (p == null) throw new ApiError(400, "file is missing");
		Store.Resource res = new Store.Resource();
		res.resourceId = st.newId();
		res.userId = Integer.parseInt(owner[0]);
		res.oid = owner[1];
		res.otype = owner[2];
		res.data = p.data;
		res.name = p.filename;
		res.mimeType = p.contentType == null ? "application/octet-stream" : p.contentType;
		res.hash = ReplacementServer.toHex(MessageDigest.getInstance("SHA-1").digest(p.data));
		String key = r.param("key");
		res.key = key == null || key.isEmpty() ? res.hash : key;
		st.resources.put(res.resourceId, res);
		Map<String, Object> m = obj("key", res.key, "hash", res.hash, "resourceId", res.resourceId, "name",
				res.name, "mimeType", res.mimeType);
		for (Map.Entry<String, String> e : r.form.entrySet()) {
			if (e.getKey().startsWith("x:")) m.put(e.getKey(), e.getValue());
		}
		return m;
	}

	/** GET → the latest upload under the key. */
	private Object file(Req r) {
		Store.Resource found = null;
		for (Store.Resource res : st.resources.values()) {
			if (res.key.equals(r.vars.get("key"))) found = res;
		}
		if (found == null) throw new ApiError(404, "没有该文件");
		return new Reply(Status.OK, found.mimeType, found.data);
	}
}
