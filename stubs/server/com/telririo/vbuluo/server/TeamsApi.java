// Part of the replacement of the app's server: teams, boards, lists, members and team feeds.
package com.telririo.vbuluo.server;

import static com.telririo.vbuluo.server.ReplacementServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telririo.vbuluo.server.ReplacementServer.ApiError;
import com.telririo.vbuluo.server.ReplacementServer.Reply;
import com.telririo.vbuluo.server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables (fields as the app's models read them): "team" {teamId, teamName, communityId, privacy, deleted,
 * description, createTime, updateTime}; "teammember" {teamId, userId, role} with role 9 creator, 6 admin,
 * 3 member; "board" {boardId, boardTitle, teamId, closed, templateType, createTime, updateTime};
 * "boardvisit" {boardId, userId, time} (recent boards) and "favorite" {boardId, userId}; "tlist" {tlistId,
 * tlistTitle, boardId, archived, markComplete (the board's done list), pos, createTime, updateTime};
 * "card" (model.Task/Card fields: cardId, cardTitle, cardContent, tlistId, boardId, teamId, labelIndex
 * with -1 for none, checked, archived, userList of member ids, dueTime/planTime in ms, pos, ...), made here
 * and changed by CardsApi (its POST /card/{cid} check also moves a card into the board's done list);
 * "teamfeed" {teamId, type CARD|NOTE, objectId, userName, detail, createTime, updateTime}, one row per
 * card or note, its updateTime moved by each new activity. A list's cardOrderList and a board's
 * tlistOrderList are computed from the rows (pos, then id).
 */
class TeamsApi {
	private static final String D = "/vbuluo-api";
	private static final int CREATOR = 9, ADMIN = 6, MEMBER = 3;
	private static final int FEED_PAGE = 20, RECENT_BOARDS = 5;
	private static final String[] LABELS = { "绿色", "黄色", "橙色", "红色", "紫色", "蓝色" };
	/** Board templates: the lists a new board starts with; the last one is its done list. */
	private static final String[][] TEMPLATES = { { "0", "待办", "进行中", "已完成" },
			{ "scrum", "需求池", "本迭代", "开发中", "测试中", "已完成" }, { "weeklyMeetings", "议题", "讨论中", "已决定" },
			{ "clientService", "新请求", "处理中", "已解决" }, { "questionFollow", "新问题", "跟进中", "已关闭" },
			{ "newsroom", "选题", "撰写中", "审稿中", "已发布" }, { "monthWorkPlan", "第一周", "第二周", "第三周", "第四周", "已完成" } };

	private final ReplacementServer server;
	private final Store st;
	private long lastFeedTime;

	TeamsApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		server.route("GET", D + "/boards/map", this::boardsMap);
		server.route("GET", D + "/team/list", this::communityTeams);
		server.route("POST", D + "/team/create", this::createTeam);
		server.route("GET", D + "/team/{cid}/{uid}/all", this::myTeams);
		server.route("GET", D + "/team/{tid}", r -> teamJson(team(r, r.intVar("tid"))));
		server.route("GET", D + "/team/{tid}/board/list", this::teamBoards);
		server.route("GET", D + "/team/{tid}/role", r -> Reply.text(String.valueOf(role(r.intVar("tid"), r.user.userId))));
		server.route("POST", D + "/team/{tid}/archive", this::archiveTeam);
		server.route("GET", D + "/team/{tid}/member", this::teamMembers);
		server.route("GET", D + "/team/{tid}/invite", this::invite);
		server.route("GET", D + "/team/{tid}/member/remove", this::removeMembers);
		server.route("POST", D + "/team/{tid}/member/delete", this::leave);
		server.route("POST", D + "/team/{tid}/role", r -> setRole(r, ADMIN));
		server.route("POST", D + "/team/{tid}/assign/role", r -> setRole(r, MEMBER));
		server.route("POST", D + "/board", this::createBoard);
		server.route("GET", D + "/board/list", this::myBoards);
		server.route("GET", D + "/board/{bid}", this::board);
		server.route("POST", D + "/board/{bid}", this::boardAction);
		server.route("GET", D + "/board/{bid}/tlist", this::boardLists);
		server.route("GET", D + "/board/{bid}/label/list", this::labels);
		server.route("POST", D + "/board/{bid}/favorite/{what}", this::favorite);
		server.route("POST", D + "/tlist", this::createList);
		server.route("POST", D + "/tlist/{id}", this::listAction);
		server.route("GET", D + "/tlist/{id}/card", this::listCards);
		server.route("POST", D + "/card", this::createCard);
		server.route("GET", D + "/teamfeed/{tid}/list", this::feed);
	}

	// ---- rows and rights ----

	private static int i(JsonObject o, String field) {
		return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : 0;
	}

	private static long l(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsLong() : 0;
	}

	private static String s(JsonObject o, String field) {
		return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
	}

	private JsonObject row(String kind, Object... kv) {
		JsonObject o = new JsonObject();
		int id = st.newId();
		o.addProperty(kind.equals("tlist") ? "tlistId" : kind + "Id", id);
		for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], ReplacementServer.GSON.toJsonTree(kv[k + 1]));
		st.table(kind).put(id, o);
		return o;
	}

	private JsonObject membership(int teamId, int userId) {
		for (JsonObject m : st.rows("teammember", "teamId", teamId)) {
			if (i(m, "userId") == userId) return m;
		}
		return null;
	}

	/** The user's role in the team: 9, 6 or 3; 0 when not a member. */
	private int role(int teamId, int userId) {
		return i(membership(teamId, userId), "role");
	}

	private boolean communityAdmin(int communityId, int userId) {
		Store.Community c = st.communities.get(communityId);
		return c != null && Integer.valueOf(0).equals(c.members.get(userId));
	}

	/** A live team the user may see: a member of its community, and of the team itself when it is private. */
	private JsonObject team(Req r, int teamId) {
		JsonObject t = st.table("team").get(teamId);
		if (t == null || i(t, "deleted") == 1) throw new ApiError(404, "项目组不存在");
		Store.Community c = st.communities.get(i(t, "communityId"));
		if (c == null || !c.members.containsKey(r.user.userId)
				|| i(t, "privacy") == 1 && role(teamId, r.user.userId) == 0 && !communityAdmin(c.communityId, r.user.userId)) {
			throw new ApiError(403, "没有权限访问该项目组");
		}
		return t;
	}

	private JsonObject memberTeam(Req r, int teamId) {
		JsonObject t = team(r, teamId);
		if (role(teamId, r.user.userId) == 0 && !communityAdmin(i(t, "communityId"), r.user.userId)) {
			throw new ApiError(403, "您不是该项目组成员");
		}
		return t;
	}

	private JsonObject adminTeam(Req r, int teamId) {
		JsonObject t = team(r, teamId);
		if (role(teamId, r.user.userId) <= MEMBER && !communityAdmin(i(t, "communityId"), r.user.userId)) {
			throw new ApiError(403, "您没有权限管理该项目组");
		}
		return t;
	}

	private JsonObject board(Req r, int boardId) {
		JsonObject b = st.table("board").get(boardId);
		if (b == null || i(b, "closed") == 1) throw new ApiError(404, "项目不存在");
		memberTeam(r, i(b, "teamId"));
		return b;
	}

	private JsonObject list(Req r, int tlistId) {
		JsonObject l = st.table("tlist").get(tlistId);
		if (l == null || i(l, "archived") == 1) throw new ApiError(404, "列不存在");
		board(r, i(l, "boardId"));
		return l;
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	private int adminCount(int teamId) {
		int n = 0;
		for (JsonObject m : st.rows("teammember", "teamId", teamId)) {
			if (i(m, "role") > MEMBER) n++;
		}
		return n;
	}

	/** Makes a team notification for the user (Team.finalMessage's action types). */
	private void tell(int userId, JsonObject team, int actionType, Req r, Object detail) {
		if (userId == r.user.userId) return;
		JsonObject n = new JsonObject();
		n.addProperty("communityId", i(team, "communityId"));
		n.addProperty("teamId", i(team, "teamId"));
		n.addProperty("teamName", s(team, "teamName"));
		n.addProperty("actionType", actionType);
		n.addProperty("objectType", 7);
		n.addProperty("objectId", i(team, "teamId"));
		n.addProperty("objectName", s(team, "teamName"));
		n.addProperty("detail", detail == null ? "" : ReplacementServer.GSON.toJson(detail));
		n.addProperty("fromNickName", r.user.nickName);
		server.notifyUser(userId, n);
	}

	// ---- JSON answers ----

	private JsonObject teamJson(JsonObject t) {
		JsonObject o = t.deepCopy();
		JsonArray ids = new JsonArray();
		for (JsonObject m : st.rows("teammember", "teamId", i(t, "teamId"))) ids.add(i(m, "userId"));
		o.add("userList", ids);
		o.addProperty("boardCount", boardsOf(i(t, "teamId")).size());
		return o;
	}

	private List<JsonObject> boardsOf(int teamId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject b : st.rows("board", "teamId", teamId)) {
			if (i(b, "closed") == 0) list.add(b);
		}
		return list;
	}

	private JsonObject boardJson(JsonObject b, int userId) {
		JsonObject o = b.deepCopy();
		JsonObject t = st.table("team").get(i(b, "teamId"));
		o.addProperty("teamName", s(t, "teamName"));
		o.addProperty("userRole", role(i(b, "teamId"), userId));
		o.addProperty("boardPrivcy", i(t, "privacy")); // the field's name; Board.depthJsonToBoard then reads the other
		o.addProperty("boardPrivacy", i(t, "privacy"));
		o.addProperty("favorite", String.valueOf(isFavorite(i(b, "boardId"), userId)));
		return o;
	}

	private static Comparator<JsonObject> byPos(final String idField) {
		return Comparator.comparingDouble((JsonObject o) -> o.has("pos") ? o.get("pos").getAsDouble() : i(o, idField))
				.thenComparingInt(o -> i(o, idField));
	}

	/** The board's lists that are not archived, in board order. */
	private List<JsonObject> listsOf(int boardId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject l : st.rows("tlist", "boardId", boardId)) {
			if (i(l, "archived") == 0) list.add(l);
		}
		list.sort(byPos("tlistId"));
		return list;
	}

	/** The list's cards that are not archived, in list order. */
	private List<JsonObject> cardsOf(int tlistId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject c : st.rows("card", "tlistId", tlistId)) {
			if (i(c, "archived") == 0) list.add(c);
		}
		list.sort(byPos("cardId"));
		return list;
	}

	private double nextPos(List<JsonObject> rows, String idField) {
		double max = 0;
		for (JsonObject o : rows) max = Math.max(max, o.has("pos") ? o.get("pos").getAsDouble() : i(o, idField));
		return max + 1;
	}

	private static String ids(List<JsonObject> rows, String idField) {
		JsonArray a = new JsonArray();
		for (JsonObject o : rows) a.add(i(o, idField));
		return a.toString();
	}

	private JsonObject listJson(JsonObject l) {
		JsonObject o = l.deepCopy();
		o.addProperty("cardOrderList", ids(cardsOf(i(l, "tlistId")), "cardId"));
		return o;
	}

	private JsonArray users(JsonElement ids) {
		JsonArray out = new JsonArray();
		if (ids == null || !ids.isJsonArray()) return out;
		for (JsonElement e : ids.getAsJsonArray()) {
			Store.User u = st.users.get(e.getAsInt());
			if (u == null) continue;
			JsonObject o = new JsonObject();
			o.addProperty("userId", u.userId);
			o.addProperty("nickName", u.nickName);
			o.addProperty("avatar", Store.avatarPath(u.userId));
			out.add(o);
		}
		return out;
	}

	/** A card as Task and Card parse it: the row, the names of its list, board and team, its members. */
	private JsonObject cardJson(JsonObject c) {
		JsonObject o = c.deepCopy();
		JsonObject l = st.table("tlist").get(i(c, "tlistId")), b = st.table("board").get(i(c, "boardId"));
		o.addProperty("tlistName", s(l, "tlistTitle"));
		o.addProperty("boardName", s(b, "boardTitle"));
		o.addProperty("teamName", s(st.table("team").get(i(c, "teamId")), "teamName"));
		if (!o.has("fullUserList")) o.add("fullUserList", users(c.get("userList")));
		if (!o.has("itemUserList")) o.add("itemUserList", new JsonArray());
		return o;
	}

	// ---- teams ----

	/** GET ?communityId= → the community's live teams the user may see (TeamAll: a list of Team). */
	private Object communityTeams(Req r) {
		int cid = Integer.parseInt(r.need("communityId"));
		Store.Community c = st.communities.get(cid);
		if (c == null || !c.members.containsKey(r.user.userId)) throw new ApiError(403, "不是该社区成员");
		List<Object> out = new ArrayList<Object>();
		for (JsonObject t : st.rows("team", "communityId", cid)) {
			if (i(t, "deleted") == 1) continue;
			if (i(t, "privacy") == 1 && role(i(t, "teamId"), r.user.userId) == 0 && !communityAdmin(cid, r.user.userId)) continue;
			out.add(teamJson(t));
		}
		return out;
	}

	/** GET → the live teams of community {cid} that user {uid} belongs to. */
	private Object myTeams(Req r) {
		int cid = r.intVar("cid"), uid = r.intVar("uid");
		Store.Community c = st.communities.get(cid);
		if (c == null || !c.members.containsKey(r.user.userId)) throw new ApiError(403, "不是该社区成员");
		List<Object> out = new ArrayList<Object>();
		for (JsonObject t : st.rows("team", "communityId", cid)) {
			if (i(t, "deleted") == 0 && role(i(t, "teamId"), uid) != 0) out.add(teamJson(t));
		}
		return out;
	}

	/** POST communityId, privacy 0|1, teamName → the new team, its creator its first member (role 9). */
	private Object createTeam(Req r) {
		int cid = Integer.parseInt(r.need("communityId"));
		Store.Community c = st.communities.get(cid);
		if (c == null || !c.members.containsKey(r.user.userId)) throw new ApiError(403, "不是该社区成员");
		String name = r.need("teamName");
		int privacy = "1".equals(r.param("privacy")) ? 1 : 0;
		if (privacy == 1 && c.comboId == 0) throw new ApiError(403, "免费版V部落无法创建私密团队");
		long now = now();
		JsonObject t = row("team", "teamName", name, "communityId", cid, "privacy", privacy, "deleted", 0,
				"description", "", "createTime", now, "updateTime", now);
		row("teammember", "teamId", i(t, "teamId"), "userId", r.user.userId, "role", CREATOR);
		return teamJson(t);
	}

	/** GET → the team's open boards. */
	private Object teamBoards(Req r) {
		JsonObject t = team(r, r.intVar("tid"));
		List<Object> out = new ArrayList<Object>();
		for (JsonObject b : boardsOf(i(t, "teamId"))) out.add(boardJson(b, r.user.userId));
		return out;
	}

	/** POST: deletes the team (its admins, or a community admin). */
	private Object archiveTeam(Req r) {
		JsonObject t = adminTeam(r, r.intVar("tid"));
		t.addProperty("deleted", 1);
		t.addProperty("updateTime", now());
		for (JsonObject m : st.rows("teammember", "teamId", i(t, "teamId"))) tell(i(m, "userId"), t, 5, r, null);
		return teamJson(t);
	}

	/** GET → [{userList: [TeamUser {userId, nickName, email, avatar, role}]}]. */
	private Object teamMembers(Req r) {
		JsonObject t = team(r, r.intVar("tid"));
		List<Object> users = new ArrayList<Object>();
		for (JsonObject m : st.rows("teammember", "teamId", i(t, "teamId"))) {
			Store.User u = st.users.get(i(m, "userId"));
			users.add(obj("userId", u.userId, "nickName", u.nickName, "email", u.email, "avatar",
					Store.avatarPath(u.userId), "role", i(m, "role")));
		}
		List<Object> groups = new ArrayList<Object>();
		groups.add(obj("userList", users));
		return groups;
	}

	/** GET ?input=email: adds that member of the team's community to the team (role 3). */
	private Object invite(Req r) {
		JsonObject t = memberTeam(r, r.intVar("tid"));
		Store.User u = st.userByEmail(r.need("input"));
		Store.Community c = st.communities.get(i(t, "communityId"));
		if (u == null || !c.members.containsKey(u.userId)) throw new ApiError(404, "该用户不是社区成员");
		if (role(i(t, "teamId"), u.userId) == 0) {
			row("teammember", "teamId", i(t, "teamId"), "userId", u.userId, "role", MEMBER);
			tell(u.userId, t, 3, r, null);
		}
		return teamMembers(r);
	}

	/** Takes the user out of the team (false if not in it); the last admin stays while others remain. */
	private boolean remove(JsonObject t, int userId) {
		JsonObject m = membership(i(t, "teamId"), userId);
		if (m == null) return false;
		if (i(m, "role") > MEMBER && adminCount(i(t, "teamId")) == 1 && st.rows("teammember", "teamId", i(t, "teamId")).size() > 1) {
			throw new ApiError(400, "不能移除最后一位管理员！");
		}
		st.table("teammember").remove(i(m, "teammemberId"));
		return true;
	}

	/** GET ?uids=1,2: removes members (admins only). */
	private Object removeMembers(Req r) {
		JsonObject t = adminTeam(r, r.intVar("tid"));
		for (String id : r.need("uids").split(",")) {
			int uid = Integer.parseInt(id.trim());
			if (remove(t, uid)) tell(uid, t, 4, r, null);
		}
		return teamMembers(r);
	}

	/** POST: the user leaves the team. */
	private Object leave(Req r) {
		JsonObject t = team(r, r.intVar("tid"));
		remove(t, r.user.userId);
		return teamJson(t);
	}

	/** POST uid, role: ADMIN makes the member an admin (6), MEMBER makes them a plain member (3). */
	private Object setRole(Req r, int role) {
		JsonObject t = adminTeam(r, r.intVar("tid"));
		int uid = Integer.parseInt(r.need("uid"));
		JsonObject m = membership(i(t, "teamId"), uid);
		if (m == null) throw new ApiError(404, "该用户不是项目组成员");
		if (role == MEMBER && i(m, "role") > MEMBER && adminCount(i(t, "teamId")) == 1) {
			throw new ApiError(400, "不能取消最后一位管理员！");
		}
		if (role == ADMIN && i(m, "role") == MEMBER || role == MEMBER && i(m, "role") > MEMBER) {
			m.addProperty("role", role);
			tell(uid, t, role == ADMIN ? 19 : 20, r, obj("community", s(t, "teamName")));
		}
		return obj("userId", uid, "role", i(m, "role"));
	}

	// ---- boards ----

	private boolean isFavorite(int boardId, int userId) {
		for (JsonObject f : st.rows("favorite", "boardId", boardId)) {
			if (i(f, "userId") == userId) return true;
		}
		return false;
	}

	/** Open boards of live teams of the user's current community that the user belongs to. */
	private List<JsonObject> visibleBoards(Req r) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject b : st.table("board").values()) {
			JsonObject t = st.table("team").get(i(b, "teamId"));
			if (i(b, "closed") == 0 && t != null && i(t, "deleted") == 0
					&& i(t, "communityId") == r.user.latestCommunityId && role(i(t, "teamId"), r.user.userId) != 0) {
				out.add(b);
			}
		}
		return out;
	}

	/** GET → FrequentlyBoard {latestBoardList (last opened first), favoriteList, hasMore}. */
	private Object boardsMap(Req r) {
		final Map<Integer, Long> visits = new HashMap<Integer, Long>();
		for (JsonObject v : st.rows("boardvisit", "userId", r.user.userId)) visits.put(i(v, "boardId"), l(v, "time"));
		List<JsonObject> latest = new ArrayList<JsonObject>(), favorites = new ArrayList<JsonObject>();
		for (JsonObject b : visibleBoards(r)) {
			if (visits.containsKey(i(b, "boardId"))) latest.add(b);
			if (isFavorite(i(b, "boardId"), r.user.userId)) favorites.add(boardJson(b, r.user.userId));
		}
		latest.sort(Comparator.comparingLong((JsonObject b) -> visits.get(i(b, "boardId"))).reversed());
		List<JsonObject> recent = new ArrayList<JsonObject>();
		for (JsonObject b : latest.subList(0, Math.min(RECENT_BOARDS, latest.size()))) recent.add(boardJson(b, r.user.userId));
		return obj("latestBoardList", recent, "favoriteList", favorites, "hasMore", latest.size() > RECENT_BOARDS);
	}

	/** GET → every open board the user can work on in the current community. */
	private Object myBoards(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (JsonObject b : visibleBoards(r)) out.add(boardJson(b, r.user.userId));
		return out;
	}

	/** POST data={boardTitle, teamId}, templateType → the new board with its template's lists. */
	private Object createBoard(Req r) {
		JsonObject data = JsonParser.parseString(r.need("data")).getAsJsonObject();
		String title = s(data, "boardTitle").trim();
		if (title.isEmpty()) throw new ApiError(400, "项目名称不能为空！");
		JsonObject t = memberTeam(r, i(data, "teamId"));
		String type = r.param("templateType") == null ? "0" : r.param("templateType");
		String[] template = null;
		for (String[] tp : TEMPLATES) {
			if (tp[0].equals(type)) template = tp;
		}
		if (template == null) throw new ApiError(400, "没有该模板");
		long now = now();
		JsonObject b = row("board", "boardTitle", title, "teamId", i(t, "teamId"), "closed", 0, "templateType", type,
				"creatorId", r.user.userId, "createTime", now, "updateTime", now);
		for (int k = 1; k < template.length; k++) {
			row("tlist", "tlistTitle", template[k], "boardId", i(b, "boardId"), "archived", 0, "markComplete",
					k == template.length - 1 ? 1 : 0, "pos", k, "createTime", now, "updateTime", now);
		}
		return boardJson(b, r.user.userId);
	}

	/** GET ?depth=card → the board with tlistOrderList and apiTlists, each with its apiCards; a visit. */
	private Object board(Req r) {
		JsonObject b = board(r, r.intVar("bid"));
		JsonObject visit = null;
		for (JsonObject v : st.rows("boardvisit", "userId", r.user.userId)) {
			if (i(v, "boardId") == i(b, "boardId")) visit = v;
		}
		if (visit == null) visit = row("boardvisit", "boardId", i(b, "boardId"), "userId", r.user.userId);
		visit.addProperty("time", now());
		JsonObject o = boardJson(b, r.user.userId);
		List<JsonObject> lists = listsOf(i(b, "boardId"));
		o.addProperty("tlistOrderList", ids(lists, "tlistId"));
		if ("card".equals(r.param("depth"))) {
			JsonArray apiTlists = new JsonArray();
			for (JsonObject l : lists) {
				JsonObject lj = listJson(l);
				JsonArray cards = new JsonArray();
				for (JsonObject c : cardsOf(i(l, "tlistId"))) cards.add(cardJson(c));
				lj.add("apiCards", cards);
				apiTlists.add(lj);
			}
			o.add("apiTlists", apiTlists);
		}
		return o;
	}

	/** POST action=close: closes the board. */
	private Object boardAction(Req r) {
		JsonObject b = board(r, r.intVar("bid"));
		if (!"close".equals(r.param("action"))) throw new ApiError(400, "不支持的操作");
		b.addProperty("closed", 1);
		b.addProperty("updateTime", now());
		return boardJson(b, r.user.userId);
	}

	/** GET → the board's lists (TList, cardOrderList as text). */
	private Object boardLists(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (JsonObject l : listsOf(i(board(r, r.intVar("bid")), "boardId"))) out.add(listJson(l));
		return out;
	}

	/** GET → the board's labels (LabelInfo/CardLabel): "label" rows of the board, else the six colours. */
	private Object labels(Req r) {
		JsonObject b = board(r, r.intVar("bid"));
		List<JsonObject> rows = st.rows("label", "boardId", i(b, "boardId"));
		if (!rows.isEmpty()) return rows;
		List<Object> out = new ArrayList<Object>();
		for (int k = 0; k < LABELS.length; k++) {
			out.add(obj("id", k + 1, "labelIndex", k, "boardId", i(b, "boardId"), "labelName", LABELS[k], "createTime", l(b, "createTime")));
		}
		return out;
	}

	/** POST .../favorite/set|cancel. */
	private Object favorite(Req r) {
		JsonObject b = board(r, r.intVar("bid"));
		boolean set = "set".equals(r.vars.get("what"));
		if (!set && !"cancel".equals(r.vars.get("what"))) throw new ApiError(404, "no such endpoint");
		for (JsonObject f : st.rows("favorite", "boardId", i(b, "boardId"))) {
			if (i(f, "userId") == r.user.userId) st.table("favorite").remove(i(f, "favoriteId"));
		}
		if (set) row("favorite", "boardId", i(b, "boardId"), "userId", r.user.userId);
		return boardJson(b, r.user.userId);
	}

	// ---- lists ----

	/** POST data=TList {boardId, tlistTitle} → the new list, last on its board. */
	private Object createList(Req r) {
		JsonObject data = JsonParser.parseString(r.need("data")).getAsJsonObject();
		JsonObject b = board(r, i(data, "boardId"));
		String title = s(data, "tlistTitle").trim();
		if (title.isEmpty()) throw new ApiError(400, "列名称不能为空");
		long now = now();
		JsonObject l = row("tlist", "tlistTitle", title, "boardId", i(b, "boardId"), "archived", 0, "markComplete", 0,
				"pos", nextPos(listsOf(i(b, "boardId")), "tlistId"), "createTime", now, "updateTime", now);
		return listJson(l);
	}

	/** POST action=rename (data) | archive | MARK | UNMARK (the board's one done list). */
	private Object listAction(Req r) {
		JsonObject l = list(r, r.intVar("id"));
		String action = r.need("action");
		if (action.equals("rename")) {
			String title = r.need("data");
			l.addProperty("tlistTitle", title);
			for (JsonObject c : st.rows("card", "tlistId", i(l, "tlistId"))) c.addProperty("tlistName", title);
		} else if (action.equals("archive")) {
			l.addProperty("archived", 1);
		} else if (action.equalsIgnoreCase("MARK")) {
			for (JsonObject other : listsOf(i(l, "boardId"))) other.addProperty("markComplete", 0);
			l.addProperty("markComplete", 1);
		} else if (action.equalsIgnoreCase("UNMARK")) {
			l.addProperty("markComplete", 0);
		} else {
			throw new ApiError(400, "不支持的操作");
		}
		l.addProperty("updateTime", now());
		return listJson(l);
	}

	/** GET → the list's cards (ArrayList<Task>). */
	private Object listCards(Req r) {
		List<Object> out = new ArrayList<Object>();
		for (JsonObject c : cardsOf(i(list(r, r.intVar("id")), "tlistId"))) out.add(cardJson(c));
		return out;
	}

	// ---- cards ----

	/** POST data=Card {tlistId, cardTitle, cardContent?, userList?} → the new card (Task), last in its list. */
	private Object createCard(Req r) {
		JsonObject data = JsonParser.parseString(r.need("data")).getAsJsonObject();
		JsonObject l = list(r, i(data, "tlistId"));
		JsonObject b = st.table("board").get(i(l, "boardId")), t = st.table("team").get(i(b, "teamId"));
		String title = s(data, "cardTitle").trim();
		if (title.isEmpty()) throw new ApiError(400, "任务标题不能为空！");
		JsonArray members = data.has("userList") && data.get("userList").isJsonArray() ? data.getAsJsonArray("userList") : new JsonArray();
		long now = now();
		JsonObject c = row("card", "cardTitle", title, "cardContent", s(data, "cardContent"), "tlistId", i(l, "tlistId"),
				"boardId", i(b, "boardId"), "teamId", i(t, "teamId"), "communityId", i(t, "communityId"),
				"tlistName", s(l, "tlistTitle"), "boardName", s(b, "boardTitle"), "teamName", s(t, "teamName"),
				"cardType", 0, "labelIndex", -1, "workload", 0.0, "checked", 0, "archived", 0, "planTime", 0, "dueTime", 0,
				"startTime", 0, "finishTime", 0, "itemTotal", 0, "itemCompleted", 0, "commentCount", 0, "attachCount", 0,
				"noteCount", 0, "subscribe", "false", "userList", members, "createUser", r.user.userId,
				"createUserName", r.user.nickName, "pos", nextPos(cardsOf(i(l, "tlistId")), "cardId"),
				"createTime", now, "updateTime", now);
		feedActivity(i(t, "teamId"), "CARD", i(c, "cardId"), r.user, "创建了任务");
		return cardJson(c);
	}

	// ---- team feed ----

	/** Records activity on a card or note of the team: its feed row moves to the top. */
	void feedActivity(int teamId, String type, int objectId, Store.User u, String detail) {
		JsonObject f = null;
		for (JsonObject o : st.rows("teamfeed", "objectId", objectId)) {
			if (s(o, "type").equals(type)) f = o;
		}
		long now = lastFeedTime = Math.max(now(), lastFeedTime + 1); // distinct, so the time cursors never tie
		if (f == null) f = row("teamfeed", "teamId", teamId, "type", type, "objectId", objectId, "createTime", now);
		f.addProperty("userName", u.nickName);
		f.addProperty("detail", detail);
		f.addProperty("updateTime", now);
	}

	/** The feed row as TeamFeed {type, object, feedList}, from the card or note it names; null if that is gone. */
	private JsonObject feedJson(JsonObject f) {
		boolean card = s(f, "type").equals("CARD");
		JsonObject target = st.table(card ? "card" : "note").get(i(f, "objectId"));
		if (target == null || i(target, "archived") == 1 || i(target, "deleted") == 1) return null;
		JsonObject o = new JsonObject();
		if (card) {
			o.addProperty("cardId", i(target, "cardId"));
			o.addProperty("cardTitle", s(target, "cardTitle"));
			o.addProperty("dueTime", l(target, "dueTime"));
			o.add("fullUserList", users(target.get("userList")));
		} else {
			o.addProperty("noteId", i(target, "noteId"));
			o.addProperty("title", s(target, "title"));
			o.addProperty("description", s(target, "description"));
			o.addProperty("commentCount", st.rows("comment", "noteId", i(target, "noteId")).size());
			o.addProperty("resourceCount", i(target, "attachmentCount"));
		}
		o.addProperty("userName", s(f, "userName"));
		o.addProperty("detail", s(f, "detail"));
		o.addProperty("createTime", l(f, "createTime"));
		o.addProperty("updateTime", String.valueOf(l(f, "updateTime")));
		JsonArray feeds = new JsonArray();
		JsonObject line = new JsonObject();
		line.addProperty("userName", s(f, "userName"));
		line.addProperty("detail", s(f, "detail"));
		feeds.add(line);
		JsonObject out = new JsonObject();
		out.addProperty("type", s(f, "type"));
		out.add("object", o);
		out.add("feedList", feeds);
		return out;
	}

	/**
	 * GET ?dir=true&utime=t → every item newer than t; ?dir=false&utime=t → up to a page of items older
	 * than t; neither → the newest page. Newest first.
	 */
	private Object feed(Req r) {
		JsonObject t = memberTeam(r, r.intVar("tid"));
		long utime;
		try {
			utime = Long.parseLong(String.valueOf(r.param("utime")));
		} catch (NumberFormatException e) {
			utime = -1;
		}
		String dir = r.param("dir");
		List<JsonObject> rows = st.rows("teamfeed", "teamId", i(t, "teamId"));
		rows.sort(Comparator.comparingLong((JsonObject f) -> l(f, "updateTime")).thenComparingInt(f -> i(f, "teamfeedId")).reversed());
		List<Object> out = new ArrayList<Object>();
		for (JsonObject f : rows) {
			if (utime >= 0 && "true".equals(dir) && l(f, "updateTime") <= utime) break;
			if (utime >= 0 && "false".equals(dir) && l(f, "updateTime") >= utime) continue;
			JsonObject item = feedJson(f);
			if (item != null) out.add(item);
			if (!"true".equals(dir) && out.size() == FEED_PAGE) break;
		}
		return out;
	}
}
