// Part of the replacement of the app's server: the in-memory store every answer is computed from.
package com.telririo.vbuluo.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Plain collections of small records. The server calls it under its own lock (one request at a time). */
public class Store {

	public static class User {
		public int userId;
		public String email, md5Pwd, nickName, phone = "";
		public int latestCommunityId;
		public long createTime = System.currentTimeMillis(), updateTime = createTime;
		/** Other profile fields (address, nation, introduction, qq, weibo, ...) by the names MyProfileAct reads. */
		public final Map<String, String> profile = new LinkedHashMap<String, String>();
		public byte[] avatar;
		public String avatarType;
		/** Push on/off per device token (SettingAct, GexinSdkMsgReceiver). */
		public final Map<String, Boolean> devices = new LinkedHashMap<String, Boolean>();
	}

	public static class Community {
		public int communityId;
		public String name;
		public long createTime = System.currentTimeMillis();
		/** 0 = free; nothing here makes a community paid. */
		public int comboId;
		public long expiration;
		/** userId → role in the community: 0 creator/admin, 1 member. */
		public final Map<Integer, Integer> members = new LinkedHashMap<Integer, Integer>();
	}

	public static class Token {
		public String access, secret;
		public int userId;
		public boolean expired;
	}

	/** A file put through the Qiniu upload. */
	public static class Resource {
		public int resourceId, userId;
		public String key, name, mimeType, hash, oid, otype;
		public byte[] data;
	}

	public static class Feedback {
		public int userId, communityId;
		public String content, phone;
		public long time = System.currentTimeMillis();
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	public final Map<Integer, Community> communities = new LinkedHashMap<Integer, Community>();
	public final Map<String, Token> tokens = new LinkedHashMap<String, Token>();
	/** Qiniu upload token → {userId, oid, otype}. */
	public final Map<String, String[]> uptokens = new LinkedHashMap<String, String[]>();
	public final Map<Integer, Resource> resources = new LinkedHashMap<Integer, Resource>();
	public final List<Feedback> feedback = new ArrayList<Feedback>();
	/** Emails a password reset was asked for (FindPWDAct); no mail is sent. */
	public final List<String> passwordResets = new ArrayList<String>();
	/** Notifications as the app's NotificationMyItem fields, plus "userId" (the recipient). */
	public final List<JsonObject> notifications = new ArrayList<JsonObject>();

	/**
	 * Teams, boards, lists, cards, checklists, notes, comments and the rest: a table of JSON rows per kind,
	 * keyed by id, each row's fields named as the app's JSON reads them.
	 */
	public final Map<String, Map<Integer, JsonObject>> tables = new LinkedHashMap<String, Map<Integer, JsonObject>>();

	public Map<Integer, JsonObject> table(String kind) {
		Map<Integer, JsonObject> t = tables.get(kind);
		if (t == null) tables.put(kind, t = new LinkedHashMap<Integer, JsonObject>());
		return t;
	}

	/** The rows of a kind whose field equals the value (compared as text). */
	public List<JsonObject> rows(String kind, String field, Object value) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject o : table(kind).values()) {
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) list.add(o);
		}
		return list;
	}

	private int nextId = 1;

	public int newId() {
		return nextId++;
	}

	public User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email.trim())) return u;
		}
		return null;
	}

	/** A new account and its first community, which it creates (role 0) and enters. */
	public User register(String email, String md5Pwd, String nickName) {
		User u = new User();
		u.userId = newId();
		u.email = email.trim();
		u.md5Pwd = md5Pwd.toLowerCase();
		u.nickName = nickName;
		users.put(u.userId, u);
		Community c = createCommunity(nickName + "的V部落", u.userId);
		u.latestCommunityId = c.communityId;
		return u;
	}

	public Community createCommunity(String name, int creatorId) {
		Community c = new Community();
		c.communityId = newId();
		c.name = name;
		c.members.put(creatorId, 0);
		communities.put(c.communityId, c);
		return c;
	}

	public List<Community> communitiesOf(int userId) {
		List<Community> list = new ArrayList<Community>();
		for (Community c : communities.values()) {
			if (c.members.containsKey(userId)) list.add(c);
		}
		return list;
	}

	/** Live (not deleted) teams of a community. */
	public int teamCount(int communityId) {
		int n = 0;
		for (JsonObject t : rows("team", "communityId", communityId)) {
			if (!t.has("deleted") || t.get("deleted").getAsInt() == 0) n++;
		}
		return n;
	}

	public int unreadCount(int userId, int communityId) {
		int n = 0;
		for (JsonObject o : notifications) {
			if (o.get("userId").getAsInt() == userId && o.get("communityId").getAsInt() == communityId
					&& o.get("markread").getAsInt() == 0) n++;
		}
		return n;
	}

	/** The avatar path after USER_ICON_HOST, the same one Member.paresIcon builds from the id. */
	public static String avatarPath(int userId) {
		String id = String.valueOf(userId);
		String front = id.length() > 4 ? id.substring(0, id.length() - 4) : "0";
		String back = id.length() > 4 ? id.substring(id.length() - 4) : id;
		return "/0/" + front + "/" + Integer.parseInt(back) + "/" + id + ".jpg";
	}
}
