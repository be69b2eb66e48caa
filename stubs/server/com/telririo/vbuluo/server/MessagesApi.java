// Part of the replacement of the app's server: notifications, contacts and invitations.
package com.telririo.vbuluo.server;

import static com.telririo.vbuluo.server.ReplacementServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telririo.vbuluo.server.ReplacementServer.ApiError;
import com.telririo.vbuluo.server.ReplacementServer.Reply;
import com.telririo.vbuluo.server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Notifications are made by ReplacementServer.notifyUser (the other areas call it when someone acts); here they are
 * listed and marked read. Action types 7 (comment) and 22 (@-mention) are the "at,comment" kind, every other one is
 * "other". Invitations are recorded only: no mail is sent.
 */
class MessagesApi {
	private static final String D = "/vbuluo-api";
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private final ReplacementServer server;
	private final Store st;

	MessagesApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		server.route("GET", D + "/notification/list", this::list);
		server.route("POST", D + "/notification", this::markRead);
		server.route("GET", D + "/community/{cid}/get_invite_url", this::inviteUrl);
		server.route("POST", D + "/community/{cid}/invite", this::invite);
	}

	private Store.Community member(Req r, int cid) {
		Store.Community c = st.communities.get(cid);
		if (c == null) throw new ApiError(404, "社区不存在");
		if (!c.members.containsKey(r.user.userId)) throw new ApiError(403, "不是该社区成员");
		return c;
	}

	private static boolean toMe(JsonObject n) {
		int type = n.get("actionType").getAsInt();
		return type == 22 || type == 7;
	}

	private static long number(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/**
	 * GET ?cid, notifType (at,comment | other | none: all), offset, psize, utime + dir (newer when true, older when
	 * false) → {notifiList: newest first, countList: [matching, of them unread]}. The detail goes out as JSON text.
	 */
	private Object list(Req r) {
		int cid = (int) number(r.need("cid"), -1);
		member(r, cid);
		String kind = r.param("notifType");
		long utime = number(String.valueOf(r.param("utime")), -1);
		boolean newer = !"false".equals(r.param("dir"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		int unread = 0;
		for (JsonObject n : st.notifications) {
			if (n.get("userId").getAsInt() != r.user.userId || n.get("communityId").getAsInt() != cid) continue;
			if (kind != null && kind.contains("comment") != toMe(n)) continue;
			long t = n.get("updateTime").getAsLong();
			if (utime >= 0 && (newer ? t <= utime : t >= utime)) continue;
			found.add(n);
			if (n.get("markread").getAsInt() == 0) unread++;
		}
		Collections.sort(found, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong());
			}
		});
		int offset = (int) number(String.valueOf(r.param("offset")), 0);
		int psize = (int) number(String.valueOf(r.param("psize")), 50);
		List<JsonObject> page = new ArrayList<JsonObject>();
		for (int i = Math.max(0, offset); i < found.size() && page.size() < psize; i++) {
			JsonObject n = found.get(i).deepCopy();
			JsonElement detail = n.get("detail");
			if (detail != null && !detail.isJsonPrimitive() && !detail.isJsonNull()) n.addProperty("detail", detail.toString());
			page.add(n);
		}
		List<Integer> counts = new ArrayList<Integer>();
		counts.add(found.size());
		counts.add(unread);
		return obj("notifiList", page, "countList", counts);
	}

	/**
	 * POST action=marksubject, data={'objectId':x,'objectType':y}: the user's notifications on that object are read.
	 * POST without an action: all of the user's notifications in the current community are read. → {count}.
	 */
	private Object markRead(Req r) {
		String action = r.param("action");
		long objectId = 0;
		int objectType = 0;
		if (action != null) {
			if (!"marksubject".equals(action)) throw new ApiError(400, "不支持的操作 " + action);
			JsonObject data;
			try {
				data = JsonParser.parseString(r.need("data")).getAsJsonObject();
				objectId = data.get("objectId").getAsLong();
				objectType = data.get("objectType").getAsInt();
			} catch (RuntimeException e) {
				throw new ApiError(400, "data 格式错误");
			}
		}
		int count = 0;
		long now = System.currentTimeMillis();
		for (JsonObject n : st.notifications) {
			if (n.get("userId").getAsInt() != r.user.userId || n.get("markread").getAsInt() != 0) continue;
			boolean hit = action == null ? n.get("communityId").getAsInt() == r.user.latestCommunityId
					: n.get("objectId").getAsLong() == objectId && n.get("objectType").getAsInt() == objectType;
			if (!hit) continue;
			n.addProperty("markread", 1);
			n.addProperty("updateTime", now);
			count++;
		}
		return obj("count", count);
	}

	/** GET → {url}: the community's invite link, made once and kept. */
	private Object inviteUrl(Req r) {
		Store.Community c = member(r, r.intVar("cid"));
		JsonObject link = st.table("invitelink").get(c.communityId);
		if (link == null) {
			link = new JsonObject();
			link.addProperty("communityId", c.communityId);
			link.addProperty("code", ReplacementServer.hex(8));
			link.addProperty("userId", r.user.userId);
			st.table("invitelink").put(c.communityId, link);
		}
		return obj("url", server.url() + "/join/" + link.get("code").getAsString());
	}

	/**
	 * POST input=email: records the invitation (no mail is sent); 400 for a bad address or one already a member,
	 * the message text alone (InviteAct toasts the body as it comes).
	 */
	private Object invite(Req r) {
		Store.Community c = member(r, r.intVar("cid"));
		String email = r.need("input");
		if (!MAIL.matcher(email).matches()) return Reply.text(Status.BAD_REQUEST, "请输入正确的邮箱地址！");
		Store.User u = st.userByEmail(email);
		if (u != null && c.members.containsKey(u.userId)) return Reply.text(Status.BAD_REQUEST, "该用户已是社区成员");
		JsonObject row = new JsonObject();
		int id = st.newId();
		row.addProperty("invitationId", id);
		row.addProperty("communityId", c.communityId);
		row.addProperty("email", email);
		row.addProperty("fromUserId", r.user.userId);
		row.addProperty("createTime", System.currentTimeMillis());
		st.table("invitation").put(id, row);
		return row;
	}
}
