// Part of the replacement of the app's server: notes, attachments and comments.
package com.telririo.vbuluo.server;

import static com.telririo.vbuluo.server.ReplacementServer.obj;

import com.google.gson.JsonObject;
import com.telririo.vbuluo.server.ReplacementServer.ApiError;
import com.telririo.vbuluo.server.ReplacementServer.Part;
import com.telririo.vbuluo.server.ReplacementServer.Reply;
import com.telririo.vbuluo.server.ReplacementServer.Req;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD.Response.Status;

/**
 * Notes of a team (teamId) or of the user's bench (teamId 0, in the community current at creation).
 * Table "note" rows have model.Note's fields: type 1 is a draft never published, 0 a published note
 * (revision counts its publications). Editing a published note goes through table "notedraft"
 * {draftId, noteId, userId, title, content, revision (of the note it started from), saved}. Table
 * "comment" rows {commentId, noteId, userId, username, content, createTime}. Files sent to /res/upload
 * are Store.resources with otype "note" (Qiniu uploads for notes carry otype "NOTE").
 */
class NotesApi {
	private static final String D = "/vbuluo-api", V4 = "/vbuluo-api-v4";
	private static final int PAGE_SIZE = 20;
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SINGLE_QUOTED = Pattern.compile("(\\s[\\w:-]+)\\s*=\\s*'([^'\"]*)'");

	private final ReplacementServer server;
	private final Store st;

	NotesApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		server.route("POST", D + "/note/create", r -> Reply.text(create(r).get("noteId").getAsString()));
		server.route("POST", V4 + "/note/create", r -> obj("hasDraft", true, "note", create(r)));
		for (String p : new String[] { D, V4 }) {
			server.route("GET", p + "/note/list", this::list);
			server.route("POST", p + "/note/draft_as_draft", r -> saveDraft(r, false));
			server.route("POST", p + "/note/draft_as_new_note", r -> saveDraft(r, true));
			server.route("POST", p + "/note/notedraft_as_notedraft", r -> saveEdit(r, false));
			server.route("POST", p + "/note/notedraft_as_note_revision", r -> saveEdit(r, true));
			server.route("GET", p + "/note/draft/{draftId}/detail", this::draftDetail);
			server.route("GET", p + "/note/{id}", r -> noteJson(note(r, r.intVar("id")), false));
			server.route("POST", p + "/note/{id}", this::lock);
			server.route("GET", p + "/note/{id}/detail", r -> noteJson(note(r, r.intVar("id")), true));
			server.route("GET", p + "/note/{id}/edit", this::edit);
			server.route("GET", p + "/note/{id}/check_revision", this::checkRevision);
			server.route("GET", p + "/note/{id}/res", this::resources);
			server.route("GET", p + "/note/{id}/delete", this::delete);
		}
		server.route("GET", D + "/comment/note/{id}/list", this::comments);
		server.route("POST", D + "/comment/note/{id}", this::comment);
		server.route("GET", D + "/comment/{id}/count",
				r -> Reply.text(String.valueOf(commentCount(note(r, r.intVar("id"))))));
		server.route("POST", D + "/res/upload", this::upload);
		server.route("GET", D + "/res/access/{id}", this::access);
		server.route("GET", D + "/res/delete/{id}", this::deleteResource);
		server.route("POST", D + "/sharepublic/note/{id}", this::share);
		server.route("GET", "/share/note/{code}", this::sharedPage);
	}

	// ---- rows and rights ----

	/** A whole-number parameter, its default when absent or empty; 400 when it is not a number. */
	private static int number(Req r, String name, int absent) {
		String v = r.param(name);
		if (v == null || v.trim().isEmpty()) return absent;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "参数 " + name + " 不是数字");
		}
	}

	/** An id given as text; 0 (no row) when it is not a number. */
	private static int id(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int i(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : 0;
	}

	boolean isMember(int teamId, int userId) {
		return st.rows("teammember", "teamId", teamId).stream().anyMatch(m -> i(m, "userId") == userId);
	}

	/** Team notes: the team's members; bench notes and drafts never published: their creator. */
	private boolean canRead(JsonObject n, int userId) {
		if (i(n, "type") == 1 || i(n, "teamId") == 0) return i(n, "creatorId") == userId;
		return isMember(i(n, "teamId"), userId);
	}

	private JsonObject note(Req r, int noteId) {
		JsonObject n = st.table("note").get(noteId);
		if (n == null || i(n, "deleted") == 1) throw new ApiError(404, "文章不存在");
		if (!canRead(n, r.user.userId)) throw new ApiError(403, "没有权限操作此文章！");
		return n;
	}

	/** A locked note is changed only by its creator. */
	private JsonObject editable(Req r, int noteId) {
		JsonObject n = note(r, noteId);
		if (i(n, "locked") == 1 && i(n, "creatorId") != r.user.userId) throw new ApiError(403, "文章已锁定");
		return n;
	}

	private JsonObject draft(Req r, String draftId) {
		JsonObject d = st.table("notedraft").get(id(draftId));
		if (d == null || i(d, "userId") != r.user.userId) throw new ApiError(404, "草稿不存在");
		return d;
	}

	private int commentCount(JsonObject n) {
		return st.rows("comment", "noteId", i(n, "noteId")).size();
	}

	private List<Store.Resource> noteResources(int noteId) {
		List<Store.Resource> list = new ArrayList<Store.Resource>();
		for (Store.Resource res : st.resources.values()) {
			if ("note".equalsIgnoreCase(res.otype) && String.valueOf(noteId).equals(res.oid)) list.add(res);
		}
		return list;
	}

	/** The note as model.Note reads it; the body only where asked. */
	private JsonObject noteJson(JsonObject n, boolean withContent) {
		JsonObject o = n.deepCopy();
		if (!withContent) o.remove("content");
		o.addProperty("commentCount", commentCount(n));
		o.addProperty("attachmentCount", noteResources(i(n, "noteId")).size());
		return o;
	}

	/** Stores img tags with double-quoted attributes, the form the app's resource links are matched in. */
	static String sanitise(String html) {
		if (html == null) return "";
		Matcher m = IMG_TAG.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(SINGLE_QUOTED.matcher(m.group()).replaceAll("$1=\"$2\"")));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private void touch(JsonObject n, Req r) {
		n.addProperty("updateTime", System.currentTimeMillis());
		n.addProperty("lastEditorId", r.user.userId);
	}

	// ---- notes ----

	/** POST {teamId (absent on the bench), title, content, createType draft|note}. */
	private JsonObject create(Req r) {
		int teamId = number(r, "teamId", 0);
		int communityId = r.user.latestCommunityId;
		if (teamId != 0) {
			JsonObject team = st.table("team").get(teamId);
			if (team == null || !isMember(teamId, r.user.userId)) throw new ApiError(403, "您不是该团队成员");
			communityId = i(team, "communityId");
		}
		JsonObject n = new JsonObject();
		int id = st.newId();
		long now = System.currentTimeMillis();
		boolean draft = !"note".equals(r.param("createType"));
		n.addProperty("noteId", id);
		n.addProperty("teamId", teamId);
		n.addProperty("communityId", communityId);
		n.addProperty("title", r.param("title") == null ? "" : r.param("title"));
		n.addProperty("content", sanitise(r.param("content")));
		n.addProperty("type", draft ? 1 : 0);
		n.addProperty("revision", draft ? 0 : 1);
		n.addProperty("locked", 0);
		n.addProperty("deleted", 0);
		n.addProperty("creatorId", r.user.userId);
		n.addProperty("userId", r.user.userId);
		n.addProperty("lastEditorId", r.user.userId);
		n.addProperty("createTime", now);
		n.addProperty("updateTime", now);
		st.table("note").put(id, n);
		if (!draft) published(n, r);
		return noteJson(n, false);
	}

	/** A team note published: its row in the team feed, at the top. */
	private void published(JsonObject n, Req r) {
		if (i(n, "teamId") != 0) server.teams.feedActivity(i(n, "teamId"), "NOTE", i(n, "noteId"), r.user, "发表了文章");
	}

	/**
	 * GET ?teamId= (none: the bench of the current community) &pageId=1.. &pageSize= &type=note|draft →
	 * [ContainNote]: the user's drafts never published, or the published notes, newest first.
	 */
	private Object list(Req r) {
		int teamId = number(r, "teamId", 0);
		if (teamId != 0 && !isMember(teamId, r.user.userId)) throw new ApiError(403, "您不是该团队成员");
		// TeamNotesAct asks for its drafts as "darft".
		boolean drafts = !"note".equals(r.param("type"));
		int page = Math.max(1, number(r, "pageId", 1)), size = Math.max(1, number(r, "pageSize", PAGE_SIZE));
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject n : st.table("note").values()) {
			if (i(n, "deleted") == 1 || i(n, "teamId") != teamId || (i(n, "type") == 1) != drafts
					|| !canRead(n, r.user.userId)) continue;
			if (teamId == 0 && i(n, "communityId") != r.user.latestCommunityId) continue;
			found.add(n);
		}
		found.sort((a, b) -> Long.compare(b.get("updateTime").getAsLong(), a.get("updateTime").getAsLong()));
		List<Object> out = new ArrayList<Object>();
		for (JsonObject n : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
			Store.User editor = st.users.get(i(n, "lastEditorId"));
			out.add(obj("hasDraft", drafts || savedDraft(n, r.user.userId) != null, "note", noteJson(n, false),
					"lastEditor", editor == null ? "" : editor.nickName, "commentCount", commentCount(n),
					"resourceCount", noteResources(i(n, "noteId")).size()));
		}
		return out;
	}

	private JsonObject userDraft(JsonObject n, int userId) {
		for (JsonObject d : st.rows("notedraft", "noteId", i(n, "noteId"))) {
			if (i(d, "userId") == userId) return d;
		}
		return null;
	}

	private JsonObject savedDraft(JsonObject n, int userId) {
		JsonObject d = userDraft(n, userId);
		return d != null && d.get("saved").getAsBoolean() ? d : null;
	}

	/** POST {noteId, title, content}: a draft never published is saved, or published as its first revision. */
	private Object saveDraft(Req r, boolean publish) {
		JsonObject n = editable(r, number(r, "noteId", 0));
		if (i(n, "type") != 1) throw new ApiError(400, "文章已发布");
		n.addProperty("title", r.param("title") == null ? "" : r.param("title"));
		n.addProperty("content", sanitise(r.param("content")));
		touch(n, r);
		if (publish) {
			n.addProperty("type", 0);
			n.addProperty("revision", 1);
			published(n, r);
		}
		return noteJson(n, false);
	}

	/** GET → the note with the draftId of the user's editing draft, made from the note if there is none. */
	private Object edit(Req r) {
		JsonObject n = editable(r, r.intVar("id"));
		JsonObject d = userDraft(n, r.user.userId);
		if (d == null) {
			d = new JsonObject();
			int id = st.newId();
			d.addProperty("draftId", id);
			d.addProperty("noteId", i(n, "noteId"));
			d.addProperty("userId", r.user.userId);
			d.addProperty("title", n.get("title").getAsString());
			d.addProperty("content", n.get("content").getAsString());
			d.addProperty("revision", i(n, "revision"));
			d.addProperty("saved", false);
			st.table("notedraft").put(id, d);
		}
		JsonObject o = noteJson(n, false);
		o.addProperty("draftId", i(d, "draftId"));
		return o;
	}

	private Object draftDetail(Req r) {
		JsonObject d = draft(r, r.vars.get("draftId"));
		note(r, i(d, "noteId"));
		return d;
	}

	/** "true" when nobody published the note since the draft was taken from it. */
	private Object checkRevision(Req r) {
		JsonObject n = note(r, r.intVar("id"));
		return Reply.text(String.valueOf(i(draft(r, r.need("draftId")), "revision") == i(n, "revision")));
	}

	/** POST {noteId, draftId, title, content (, revision)}: the draft is saved, or published as the next revision. */
	private Object saveEdit(Req r, boolean publish) {
		JsonObject n = editable(r, number(r, "noteId", 0));
		JsonObject d = draft(r, r.need("draftId"));
		if (i(d, "noteId") != i(n, "noteId")) throw new ApiError(400, "草稿不属于该文章");
		d.addProperty("title", r.param("title") == null ? "" : r.param("title"));
		d.addProperty("content", sanitise(r.param("content")));
		d.addProperty("saved", true);
		if (!publish) return d;
		n.addProperty("title", d.get("title").getAsString());
		n.addProperty("content", d.get("content").getAsString());
		n.addProperty("type", 0);
		n.addProperty("revision", i(n, "revision") + 1);
		touch(n, r);
		st.table("notedraft").remove(i(d, "draftId"));
		return noteJson(n, false);
	}

	/** POST {action=lock|unlock}: the creator's only. */
	private Object lock(Req r) {
		JsonObject n = note(r, r.intVar("id"));
		String action = r.need("action");
		if (!action.equals("lock") && !action.equals("unlock")) throw new ApiError(400, "未知操作 " + action);
		if (i(n, "creatorId") != r.user.userId) throw new ApiError(403, "没有权限操作此文章！");
		n.addProperty("locked", action.equals("lock") ? 1 : 0);
		return noteJson(n, false);
	}

	/** GET: the creator deletes the note. */
	private Object delete(Req r) {
		JsonObject n = note(r, r.intVar("id"));
		if (i(n, "creatorId") != r.user.userId) throw new ApiError(403, "没有权限操作此文章！");
		n.addProperty("deleted", 1);
		touch(n, r);
		return noteJson(n, false);
	}

	// ---- comments ----

	private Object comments(Req r) {
		List<JsonObject> list = st.rows("comment", "noteId", i(note(r, r.intVar("id")), "noteId"));
		Collections.reverse(list);
		return list;
	}

	/**
	 * POST {content}: stored, and a notification (actionType 22 on objectType 9, the comment in detail)
	 * goes to the team's members, the note's creator and everyone named "@nickName", but the writer.
	 */
	private Object comment(Req r) {
		JsonObject n = note(r, r.intVar("id"));
		if (i(n, "type") == 1) throw new ApiError(400, "草稿不能评论");
		String content = r.param("content");
		if (content == null || content.isEmpty()) throw new ApiError(400, "评论内容不能为空");
		JsonObject c = new JsonObject();
		int id = st.newId();
		c.addProperty("commentId", id);
		c.addProperty("noteId", i(n, "noteId"));
		c.addProperty("userId", r.user.userId);
		c.addProperty("username", r.user.nickName);
		c.addProperty("content", content);
		c.addProperty("createTime", System.currentTimeMillis());
		st.table("comment").put(id, c);

		Set<Integer> to = new LinkedHashSet<Integer>();
		to.add(i(n, "creatorId"));
		for (JsonObject m : st.rows("teammember", "teamId", i(n, "teamId"))) to.add(i(m, "userId"));
		Store.Community community = st.communities.get(i(n, "communityId"));
		if (community != null) {
			for (Integer uid : community.members.keySet()) {
				if (content.contains("@" + st.users.get(uid).nickName)) to.add(uid);
			}
		}
		to.remove(r.user.userId);
		JsonObject team = st.table("team").get(i(n, "teamId"));
		JsonObject detail = new JsonObject();
		detail.addProperty("comment", content);
		JsonObject item = new JsonObject();
		item.addProperty("communityId", i(n, "communityId"));
		item.addProperty("teamId", i(n, "teamId"));
		item.addProperty("teamName", team == null || !team.has("teamName") ? "" : team.get("teamName").getAsString());
		item.addProperty("actionType", 22);
		item.addProperty("objectType", 9);
		item.addProperty("objectId", i(n, "noteId"));
		item.addProperty("objectName", n.get("title").getAsString());
		item.addProperty("detail", detail.toString());
		item.addProperty("fromNickName", r.user.nickName);
		for (Integer uid : to) server.notifyUser(uid, item);
		return c;
	}

	// ---- resources ----

	/**
	 * POST multipart "upfile", ?objectId=&objectType=&teamId= → Resourse {id, resourceId, name, extension,
	 * fileType: "jpg" for pictures, "mp3" for sound, else the extension}.
	 */
	private Object upload(Req r) throws Exception {
		Part p = r.files.get("upfile");
		if (p == null) throw new ApiError(400, "缺少文件");
		String type = r.need("objectType");
		int oid = number(r, "objectId", 0);
		if (type.equalsIgnoreCase("note")) editable(r, oid);
		Store.Resource res = new Store.Resource();
		res.resourceId = st.newId();
		res.userId = r.user.userId;
		res.oid = String.valueOf(oid);
		res.otype = type;
		res.data = p.data;
		res.name = p.filename;
		res.key = "res-" + res.resourceId;
		String ext = extension(res.name), fileType = fileType(ext);
		res.mimeType = fileType.equals("jpg") ? "image/" + ext.replace("jpg", "jpeg")
				: fileType.equals("mp3") ? "audio/mpeg" : "application/octet-stream";
		res.hash = ReplacementServer.toHex(java.security.MessageDigest.getInstance("SHA-1").digest(p.data));
		st.resources.put(res.resourceId, res);
		return resourceJson(res);
	}

	private static String extension(String name) {
		return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
	}

	private static String fileType(String ext) {
		return ext.matches("jpe?g|png|gif|bmp") ? "jpg" : ext.matches("mp3|amr|wav|m4a") ? "mp3" : ext;
	}

	private static Map<String, Object> resourceJson(Store.Resource res) {
		String ext = extension(res.name);
		return obj("id", res.resourceId, "resourceId", res.resourceId, "name", res.name, "extension", ext,
				"fileType", fileType(ext), "mimeType", res.mimeType, "key", res.key);
	}

	/** GET → [Resourse/Attachment] of the note, by upload order. */
	private Object resources(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (Store.Resource res : noteResources(i(note(r, r.intVar("id")), "noteId"))) out.add(resourceJson(res));
		return out;
	}

	/**
	 * GET (signed) → the file: a note's to those who may read the note, a team card's to the team's
	 * members, any other to its uploader.
	 */
	private Object access(Req r) {
		Store.Resource res = st.resources.get(r.intVar("id"));
		if (res == null) throw new ApiError(404, "没有该文件");
		if ("note".equalsIgnoreCase(res.otype)) {
			note(r, id(res.oid));
		} else if (res.userId != r.user.userId) {
			JsonObject card = "card".equalsIgnoreCase(res.otype) ? st.table("card").get(id(res.oid)) : null;
			if (card == null || i(card, "teamId") == 0 || !isMember(i(card, "teamId"), r.user.userId)) {
				throw new ApiError(403, "没有权限访问该文件");
			}
		}
		return new Reply(Status.OK, res.mimeType, res.data);
	}

	/** GET (?objectId=&objectType=, but the file names its note): its uploader or the note's creator removes it. */
	private Object deleteResource(Req r) {
		Store.Resource res = st.resources.get(r.intVar("id"));
		if (res == null || !"note".equalsIgnoreCase(res.otype)) throw new ApiError(404, "没有该文件");
		JsonObject n = note(r, id(res.oid));
		if (res.userId != r.user.userId && i(n, "creatorId") != r.user.userId) throw new ApiError(403, "没有权限删除该文件");
		st.resources.remove(res.resourceId);
		return resourceJson(res);
	}

	// ---- sharing ----

	/** POST → the public address of a published note, as plain text. */
	private Object share(Req r) {
		JsonObject n = note(r, r.intVar("id"));
		if (i(n, "type") == 1) throw new ApiError(403, "没有权限操作此文章！");
		if (!n.has("shareCode")) n.addProperty("shareCode", ReplacementServer.hex(8));
		return Reply.text(server.url() + "/share/note/" + n.get("shareCode").getAsString());
	}

	/** GET (unsigned) → the shared note as a page. */
	private Object sharedPage(Req r) {
		for (JsonObject n : st.rows("note", "shareCode", r.vars.get("code"))) {
			if (i(n, "deleted") == 1) break;
			return page(n.get("title").getAsString(), n.get("content").getAsString());
		}
		throw new ApiError(404, "文章不存在");
	}

	/** A public page: the title, as heading too, then the body (HTML). */
	static Reply page(String title, String body) {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h3>"
				+ escape(title) + "</h3>" + body + "</body></html>";
		return new Reply(Status.OK, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
