// Part of the replacement of the app's server: cards, checklists, categories and the task bench.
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
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Card rows (table "card", as TeamsApi makes them) keep the fields model.Task/Card read, plus: categoryId (a
 * task of the bench), subscribers, noteIds, parentIds and siblingIds (card ids), eva and evaluaterId. Answers add
 * what is computed from other rows: names, members, followers, checklists, notes, attachments (uploads with
 * otype card), relations; the counts are written back to the row. A row's labelIndex is the label's (-1 none,
 * 0..5); card lists give it as the boards draw it (0 none, 1..6), the detail as it is.
 */
class CardsApi {
	private static final String D = "/vbuluo-api", V4 = "/vbuluo-api-v4";
	private static final String[] LABELS = { "绿色", "黄色", "橙色", "红色", "紫色", "蓝色" };
	/** actionType of NotificationMyItem as Card.finalMessage reads it; objectType 3 is a card. */
	private static final int ASSIGNED = 3, COMMENTED = 7, MENTIONED = 22, CARD = 3;

	private final ReplacementServer server;
	private final Store st;

	CardsApi(ReplacementServer server) {
		this.server = server;
		this.st = server.store();
	}

	void register() {
		// the task bench: categories are the user's own lists (boardId 0) of loose tasks
		server.route("GET", V4 + "/category/list", this::categories);
		server.route("POST", V4 + "/tlist", this::createCategory);
		server.route("GET", D + "/card/all", this::myCards);
		server.route("POST", D + "/task/{cid}/drag", this::dragTask);
		for (String p : new String[] { D, V4 }) {
			server.route("POST", p + "/task", this::createTask);
			server.route("POST", p + "/checklist", this::createCheckList);
		}
		// a card
		server.route("GET", D + "/task/{cid}", r -> view(card(r), r.user, true));
		server.route("GET", D + "/card/{cid}/detail", r -> view(card(r), r.user, true));
		server.route("POST", D + "/card/{cid}", this::cardAction);
		server.route("GET", D + "/card/{cid}/member", r -> members(ints(card(r), "userList")));
		server.route("GET", D + "/card/{cid}/subscribe/userlist", r -> members(ints(card(r), "subscribers")));
		server.route("GET", D + "/board/{bid}/member", this::boardMembers);
		server.route("GET", D + "/board/{bid}/card_list", this::boardCards);
		server.route("POST", D + "/card/{cid}/relation", this::relation);
		server.route("POST", D + "/board/{bid}/card/{cid}/label", this::setLabel);
		server.route("POST", D + "/evaluate/card/{cid}/{op}", this::evaluate);
		server.route("GET", D + "/card/{cid}/notelist", this::linkedNotes);
		server.route("GET", D + "/note/list_forcard", this::teamNotes);
		server.route("GET", D + "/comment/card/{cid}/list", this::comments);
		server.route("POST", D + "/comment/card/{cid}", this::comment);
		server.route("POST", D + "/sharepublic/card/{cid}", this::share);
		server.route("GET", "/share/card/{cid}", this::sharedPage);
		// attachments
		server.route("GET", D + "/card/{cid}/res", r -> attachments(card(r)));
		// checklists and their items
		server.route("GET", D + "/checklist/{id}", r -> checkListJson(row("checklist", r.intVar("id"))));
		server.route("POST", D + "/checklist/{id}", this::checkListAction);
		server.route("POST", D + "/checkitem", this::createItem);
		server.route("POST", D + "/checkitem/{id}", this::itemAction);
		server.route("POST", D + "/checklist/item/{id}", this::itemAction);
	}

	// ---- rows ----

	private static int intOf(JsonObject o, String f) {
		JsonElement e = o == null ? null : o.get(f);
		if (e == null || e.isJsonNull()) return 0;
		try {
			return e.getAsInt();
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	private static String str(JsonObject o, String f) {
		JsonElement e = o == null ? null : o.get(f);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static List<Integer> ints(JsonObject o, String f) {
		List<Integer> list = new ArrayList<Integer>();
		if (o.has(f) && o.get(f).isJsonArray()) {
			for (JsonElement e : o.getAsJsonArray(f)) list.add(e.getAsInt());
		}
		return list;
	}

	private static void setInts(JsonObject o, String f, List<Integer> list) {
		JsonArray a = new JsonArray();
		for (Integer i : list) a.add(i);
		o.add(f, a);
	}

	private JsonObject row(String kind, int id) {
		JsonObject o = st.table(kind).get(id);
		if (o == null || intOf(o, "deleted") == 1) throw new ApiError(404, "不存在");
		return o;
	}

	private JsonObject card(Req r) {
		return row("card", r.intVar("cid"));
	}

	private JsonObject cardById(int id) {
		JsonObject c = st.table("card").get(id);
		if (c == null) throw new ApiError(404, "任务不存在");
		return c;
	}

	private static JsonObject parse(String json) {
		try {
			return JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new ApiError(400, "data 不是 JSON");
		}
	}

	private void touch(JsonObject o) {
		o.addProperty("updateTime", System.currentTimeMillis());
	}

	/** A change the app sent on the card: touched, and its row in its team's feed moves to the top. */
	private void changed(JsonObject c, Store.User u) {
		touch(c);
		JsonObject team = teamOf(c);
		if (team != null) server.teams.feedActivity(intOf(team, "teamId"), "CARD", intOf(c, "cardId"), u, "更新了任务");
	}

	/** A user as model.Member and model.User read it. */
	private static JsonObject member(Store.User u) {
		JsonObject m = new JsonObject();
		m.addProperty("userId", u.userId);
		m.addProperty("nickName", u.nickName);
		m.addProperty("email", u.email);
		m.addProperty("login", u.email);
		m.addProperty("avatar", Store.avatarPath(u.userId));
		return m;
	}

	private JsonArray members(List<Integer> ids) {
		JsonArray a = new JsonArray();
		for (Integer id : ids) {
			Store.User u = st.users.get(id);
			if (u != null) a.add(member(u));
		}
		return a;
	}

	/** The card's team row (via its board when the card names none). */
	private JsonObject teamOf(JsonObject card) {
		int teamId = intOf(card, "teamId");
		if (teamId == 0) teamId = intOf(st.table("board").get(intOf(card, "boardId")), "teamId");
		return st.table("team").get(teamId);
	}

	// ---- the answer for a card ----

	/** The card as Task/Card read it, for this viewer; detail gives the label's own index. */
	JsonObject view(JsonObject c, Store.User me, boolean detail) {
		int cid = intOf(c, "cardId");
		JsonArray lists = new JsonArray(), notes = new JsonArray(), attach = attachments(c);
		int total = 0, done = 0;
		for (JsonObject ck : checkLists(cid)) {
			JsonObject l = checkListJson(ck);
			for (JsonElement item : l.getAsJsonArray("itemList")) {
				total++;
				done += intOf(item.getAsJsonObject(), "completed");
			}
			lists.add(l);
		}
		for (Integer id : ints(c, "noteIds")) {
			JsonObject n = note(String.valueOf(id));
			if (n != null) notes.add(n);
		}
		c.addProperty("itemTotal", total);
		c.addProperty("itemCompleted", done);
		c.addProperty("commentCount", st.rows("comment", "cardId", cid).size());
		c.addProperty("noteCount", notes.size());
		c.addProperty("attachCount", attach.size());
		JsonObject v = c.deepCopy();
		JsonObject tlist = st.table("tlist").get(intOf(c, "tlistId"));
		JsonObject board = st.table("board").get(intOf(c, "boardId"));
		JsonObject team = teamOf(c);
		JsonObject category = st.table("category").get(intOf(c, "categoryId"));
		v.addProperty("tlistName", tlist != null ? str(tlist, "tlistTitle") : str(category, "categoryName"));
		v.addProperty("boardName", str(board, "boardTitle"));
		v.addProperty("teamName", str(team, "teamName"));
		if (team != null) v.addProperty("teamId", intOf(team, "teamId"));
		List<Integer> followers = ints(c, "subscribers");
		v.add("fullUserList", members(ints(c, "userList")));
		v.add("followerList", members(followers));
		v.addProperty("subscribe", String.valueOf(followers.contains(me.userId)));
		v.add("checklists", lists);
		v.add("noteList", notes);
		v.add("attachList", attach);
		v.addProperty("canEvaluate", String.valueOf(intOf(c, "createUser") == me.userId));
		if (c.has("evaluaterId") && st.users.containsKey(intOf(c, "evaluaterId"))) {
			v.add("evaluater", member(st.users.get(intOf(c, "evaluaterId"))));
		}
		JsonArray parents = new JsonArray(), sons = new JsonArray(), siblings = new JsonArray();
		for (Integer p : ints(c, "parentIds")) {
			JsonObject pc = st.table("card").get(p);
			if (pc == null) continue;
			JsonObject unit = new JsonObject();
			unit.addProperty("cardId", cid);
			unit.addProperty("parentCardId", p);
			unit.add("parentCard", brief(pc, me));
			parents.add(unit);
		}
		for (JsonObject other : st.table("card").values()) {
			if (ints(other, "parentIds").contains(cid)) sons.add(brief(other, me));
		}
		for (Integer s : ints(c, "siblingIds")) {
			JsonObject sc = st.table("card").get(s);
			if (sc != null) siblings.add(brief(sc, me));
		}
		v.add("paternityUnit", parents);
		v.add("sonCardList", sons);
		v.add("siblingCardList", siblings);
		for (String f : new String[] { "subscribers", "noteIds", "parentIds", "siblingIds", "evaluaterId" }) {
			v.remove(f);
		}
		if (!detail) v.addProperty("labelIndex", c.has("labelIndex") ? intOf(c, "labelIndex") + 1 : 0);
		for (String f : new String[] { "startTime", "finishTime" }) {
			if (intOf(c, f) == 0) v.remove(f);
		}
		v.addProperty("currentTime", String.valueOf(System.currentTimeMillis()));
		return v;
	}

	/** A related card as model.RelativeTask reads it. */
	private JsonObject brief(JsonObject c, Store.User me) {
		JsonObject b = new JsonObject();
		for (String f : new String[] { "cardId", "boardId", "cardTitle", "workload", "dueTime", "checked", "userList" }) {
			if (c.has(f)) b.add(f, c.get(f));
		}
		b.addProperty("subscribe", String.valueOf(ints(c, "subscribers").contains(me.userId)));
		return b;
	}

	private List<JsonObject> checkLists(int cardId) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject ck : st.rows("checklist", "cardId", cardId)) {
			if (intOf(ck, "deleted") == 0) list.add(ck);
		}
		return list;
	}

	private JsonObject checkListJson(JsonObject ck) {
		JsonObject l = ck.deepCopy();
		JsonArray items = new JsonArray();
		StringBuilder order = new StringBuilder();
		for (JsonObject item : st.rows("checkitem", "checkId", intOf(ck, "checkId"))) {
			if (intOf(item, "deleted") == 1) continue;
			items.add(item);
			order.append(order.length() > 0 ? "," : "").append(intOf(item, "itemId"));
		}
		l.add("itemList", items);
		l.addProperty("itemOrderList", order.toString());
		return l;
	}

	private JsonObject note(String noteId) {
		for (JsonObject n : st.table("note").values()) {
			if (str(n, "noteId").equals(noteId) && !deleted(n)) return n;
		}
		return null;
	}

	private static boolean deleted(JsonObject o) {
		String d = str(o, "deleted");
		return d.equals("1") || d.equals("true");
	}

	// ---- the bench ----

	/** The user's categories; the first one ("默认分类") is made on the first call. */
	private List<JsonObject> categoriesOf(Store.User u) {
		List<JsonObject> list = st.rows("category", "userId", u.userId);
		if (list.isEmpty()) {
			list.add(newCategory(u, "默认分类"));
		}
		return list;
	}

	private JsonObject newCategory(Store.User u, String name) {
		JsonObject c = new JsonObject();
		int id = st.newId();
		c.addProperty("categoryId", id);
		c.addProperty("categoryName", name);
		c.addProperty("userId", u.userId);
		c.addProperty("createTime", System.currentTimeMillis());
		st.table("category").put(id, c);
		return c;
	}

	/**
	 * GET → {categoryList: [{categoryId, categoryName, cardList}]}: each category holds the user's tasks made in it;
	 * cards of boards the user is a member of go to the first category.
	 */
	private Object categories(Req r) {
		List<JsonObject> cats = categoriesOf(r.user);
		JsonArray out = new JsonArray();
		for (JsonObject cat : cats) {
			JsonArray cards = new JsonArray();
			int catId = intOf(cat, "categoryId");
			for (JsonObject c : st.table("card").values()) {
				if (intOf(c, "archived") == 1) continue;
				boolean mine = intOf(c, "categoryId") == catId && intOf(c, "createUser") == r.user.userId;
				boolean assigned = cat == cats.get(0) && intOf(c, "categoryId") == 0
						&& ints(c, "userList").contains(r.user.userId);
				if (mine || assigned) cards.add(view(c, r.user, false));
			}
			JsonObject o = new JsonObject();
			o.add("categoryId", cat.get("categoryId"));
			o.add("categoryName", cat.get("categoryName"));
			o.add("cardList", cards);
			out.add(o);
		}
		JsonObject answer = new JsonObject();
		answer.add("categoryList", out);
		return answer;
	}

	/**
	 * GET ?communityId=&finished=true|false → the user's open (or done) cards of the community, the ones made by the
	 * user or on which the user is a member (ArrayList<Task>).
	 */
	private Object myCards(Req r) {
		String community = r.need("communityId");
		int finished = "true".equals(r.param("finished")) ? 1 : 0;
		JsonArray a = new JsonArray();
		for (JsonObject c : st.table("card").values()) {
			JsonObject team = teamOf(c);
			String cid = team != null ? str(team, "communityId") : str(c, "communityId");
			boolean mine = intOf(c, "createUser") == r.user.userId || ints(c, "userList").contains(r.user.userId);
			if (mine && cid.equals(community) && intOf(c, "archived") == 0 && intOf(c, "checked") == finished) {
				a.add(view(c, r.user, false));
			}
		}
		return a;
	}

	/**
	 * POST destGroup=1|2|3 (today, soon, future), nextId → the task. The bench shows a task's group by its due time,
	 * so the move sets it: the end of today, of tomorrow, or of the day a week ahead (a plan time after it is
	 * cleared). nextId (the task to go before; the popup sends 0) is not kept: the bench orders by list.
	 */
	private Object dragTask(Req r) {
		JsonObject c = card(r);
		int group;
		try {
			group = Integer.parseInt(r.need("destGroup"));
		} catch (NumberFormatException e) {
			group = 0;
		}
		if (group < 1 || group > 3) throw new ApiError(400, "destGroup 应为 1、2 或 3");
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, group == 1 ? 0 : group == 2 ? 1 : 7);
		due.set(Calendar.HOUR_OF_DAY, 23);
		due.set(Calendar.MINUTE, 59);
		due.set(Calendar.SECOND, 59);
		due.set(Calendar.MILLISECOND, 0);
		c.addProperty("dueTime", due.getTimeInMillis());
		if (c.has("planTime") && c.get("planTime").getAsLong() > due.getTimeInMillis()) c.addProperty("planTime", 0);
		changed(c, r.user);
		return view(c, r.user, false);
	}

	/** POST data=TList {tlistTitle, boardId 0} → a new category, answered as a TList. */
	private Object createCategory(Req r) {
		String title = str(parse(r.need("data")), "tlistTitle").trim();
		if (title.isEmpty()) throw new ApiError(400, "分类名称不能为空");
		categoriesOf(r.user);
		JsonObject c = newCategory(r.user, title);
		return obj("tlistId", c.get("categoryId").getAsInt(), "tlistTitle", title, "boardId", 0, "archived", 0,
				"markComplete", 0, "cardOrderList", "", "createTime", c.get("createTime").getAsLong(), "updateTime",
				c.get("createTime").getAsLong());
	}

	/** POST title, categoryId (0 or absent: the first category) → a new task of the user (cardType 1). */
	private Object createTask(Req r) {
		String title = r.need("title");
		List<JsonObject> cats = categoriesOf(r.user);
		JsonObject cat = cats.get(0);
		String catParam = r.param("categoryId");
		for (JsonObject c : cats) {
			if (str(c, "categoryId").equals(catParam)) cat = c;
		}
		JsonObject c = newCard(title, r.user);
		c.addProperty("cardType", 1);
		c.add("categoryId", cat.get("categoryId"));
		c.add("tlistId", cat.get("categoryId"));
		c.addProperty("communityId", r.user.latestCommunityId);
		return view(c, r.user, false);
	}

	/** A new card row of the user with every field the card parsers read (as TeamsApi's cards have). */
	private JsonObject newCard(String title, Store.User user) {
		long now = System.currentTimeMillis();
		JsonObject c = new JsonObject();
		int id = st.newId();
		c.addProperty("cardId", id);
		c.addProperty("cardTitle", title);
		c.addProperty("cardContent", "");
		c.addProperty("tlistId", 0);
		c.addProperty("boardId", 0);
		c.addProperty("teamId", 0);
		c.addProperty("cardType", 0);
		c.addProperty("labelIndex", -1);
		c.addProperty("workload", 0.0);
		for (String f : new String[] { "checked", "archived", "planTime", "dueTime", "startTime", "finishTime", "itemTotal",
				"itemCompleted", "commentCount", "attachCount", "noteCount", "pos" }) {
			c.addProperty(f, 0);
		}
		c.addProperty("createUser", user.userId);
		c.addProperty("createUserName", user.nickName);
		c.addProperty("createTime", now);
		c.addProperty("updateTime", now);
		setInts(c, "userList", Collections.singletonList(user.userId));
		setInts(c, "subscribers", Collections.singletonList(user.userId));
		st.table("card").put(id, c);
		return c;
	}

	// ---- card actions ----

	/**
	 * POST action=rename|setcontent|check|uncheck|start|archive|subscribe|unsubscribe|assign|unassign|move|setdue|
	 * setplan|setalarm|setworkload|addnote|removenote, data → the card (check and uncheck: {completeTlistId,
	 * finishTime}). Times in data are seconds (0 clears).
	 */
	private Object cardAction(Req r) {
		JsonObject c = card(r);
		String action = r.need("action").toLowerCase(), data = r.param("data");
		long now = System.currentTimeMillis();
		changed(c, r.user);
		switch (action) {
		case "rename":
			c.addProperty("cardTitle", r.need("data"));
			break;
		case "setcontent":
			c.addProperty("cardContent", data == null ? "" : data);
			break;
		case "check":
		case "uncheck":
			return check(c, action.equals("check"));
		case "start":
			c.addProperty("startTime", now);
			break;
		case "archive":
			c.addProperty("archived", 1);
			break;
		case "subscribe":
		case "unsubscribe":
			toggle(c, "subscribers", data == null || data.isEmpty() ? r.user.userId : userId(data),
					action.equals("subscribe"));
			break;
		case "assign":
		case "unassign": {
			Store.User u = st.users.get(userId(r.need("data")));
			if (u == null) throw new ApiError(404, "用户不存在");
			boolean add = action.equals("assign");
			boolean changed = ints(c, "userList").contains(u.userId) != add;
			toggle(c, "userList", u.userId, add);
			if (add && changed) {
				JsonObject detail = new JsonObject();
				detail.addProperty("userId", String.valueOf(u.userId));
				detail.addProperty("assignName", u.nickName);
				notify(c, r.user, ASSIGNED, detail, people(c));
			}
			break;
		}
		case "move":
			moveTo(c, intOf(parse(r.need("data")), "tlistId"));
			break;
		case "setdue":
			c.addProperty("dueTime", seconds(data) * 1000);
			break;
		case "setplan":
			c.addProperty("planTime", seconds(data) * 1000);
			break;
		case "setalarm":
			if (seconds(data) == 0) c.remove("alarmTime");
			else c.addProperty("alarmTime", String.valueOf(seconds(data) * 1000));
			break;
		case "setworkload":
			try {
				c.addProperty("workload", Double.parseDouble(r.need("data")));
			} catch (NumberFormatException e) {
				throw new ApiError(400, "工作量不是数字");
			}
			break;
		case "addnote":
		case "removenote":
			if (note(r.need("data")) == null && action.equals("addnote")) throw new ApiError(404, "文章不存在");
			toggle(c, "noteIds", userId(r.need("data")), action.equals("addnote"));
			break;
		default:
			throw new ApiError(400, "未知操作 " + action);
		}
		return view(c, r.user, false);
	}

	private static int userId(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "不是编号: " + s);
		}
	}

	private static long seconds(String s) {
		try {
			return s == null || s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "不是时间: " + s);
		}
	}

	private static void toggle(JsonObject o, String field, int id, boolean add) {
		List<Integer> list = ints(o, field);
		list.remove(Integer.valueOf(id));
		if (add) list.add(id);
		setInts(o, field, list);
	}

	/** Check moves the card into its board's list marked complete, if there is one. */
	private Object check(JsonObject c, boolean done) {
		long now = System.currentTimeMillis();
		c.addProperty("checked", done ? 1 : 0);
		int complete = 0;
		if (done) {
			c.addProperty("finishTime", now);
			for (JsonObject l : st.rows("tlist", "boardId", intOf(c, "boardId"))) {
				if (intOf(l, "markComplete") == 1 && intOf(l, "archived") == 0 && intOf(c, "boardId") != 0) {
					complete = intOf(l, "tlistId");
				}
			}
			if (complete != 0 && complete != intOf(c, "tlistId")) moveTo(c, complete);
		} else {
			c.addProperty("finishTime", 0);
		}
		return obj("completeTlistId", complete, "finishTime", done ? now : 0);
	}

	/** Puts the card last in a list of a board (TeamsApi orders by pos); it then belongs to the board's team. */
	private void moveTo(JsonObject c, int tlistId) {
		JsonObject to = st.table("tlist").get(tlistId);
		if (to == null) throw new ApiError(404, "清单不存在");
		JsonObject board = st.table("board").get(intOf(to, "boardId"));
		int pos = 0;
		for (JsonObject other : st.rows("card", "tlistId", tlistId)) pos = Math.max(pos, intOf(other, "pos") + 1);
		c.addProperty("pos", pos);
		c.addProperty("tlistId", tlistId);
		c.addProperty("boardId", intOf(to, "boardId"));
		c.addProperty("teamId", intOf(board, "teamId"));
		c.addProperty("cardType", 0);
		c.remove("categoryId");
	}

	/** The card's members, followers and creator. */
	private static Set<Integer> people(JsonObject c) {
		Set<Integer> to = new LinkedHashSet<Integer>(ints(c, "userList"));
		to.addAll(ints(c, "subscribers"));
		to.add(intOf(c, "createUser"));
		return to;
	}

	/** A notification about the card (NotificationMyItem fields, as Card.finalMessage reads them) for each user but the actor. */
	private void notify(JsonObject c, Store.User actor, int actionType, JsonObject detail, Set<Integer> to) {
		JsonObject team = teamOf(c);
		JsonObject item = new JsonObject();
		item.addProperty("communityId", communityOf(c, actor));
		item.addProperty("teamId", intOf(team, "teamId"));
		item.addProperty("teamName", str(team, "teamName"));
		item.addProperty("actionType", actionType);
		item.addProperty("objectType", CARD);
		item.addProperty("objectId", intOf(c, "cardId"));
		item.addProperty("objectName", str(c, "cardTitle"));
		item.addProperty("detail", detail.toString());
		item.addProperty("fromNickName", actor.nickName);
		for (Integer id : to) {
			if (id != actor.userId && st.users.containsKey(id)) server.notifyUser(id, item);
		}
	}

	/** The community of the card's team (a task of the bench: its own, else the actor's current one). */
	private int communityOf(JsonObject c, Store.User actor) {
		JsonObject team = teamOf(c);
		int community = team != null ? intOf(team, "communityId") : intOf(c, "communityId");
		return community != 0 ? community : actor.latestCommunityId;
	}

	// ---- members, related cards, labels, rating ----

	/** GET → the members of the board's team as model.Member; board 0 (a task of the bench): the community's. */
	private Object boardMembers(Req r) {
		JsonObject board = st.table("board").get(r.intVar("bid"));
		List<Integer> ids = new ArrayList<Integer>();
		if (board != null) {
			for (JsonObject m : st.rows("teammember", "teamId", intOf(board, "teamId"))) ids.add(intOf(m, "userId"));
		} else {
			Store.Community c = st.communities.get(r.user.latestCommunityId);
			if (c != null) ids.addAll(c.members.keySet());
		}
		return members(ids);
	}

	/** GET ?cardId= → the other open cards of the board (ArrayList<Task>). */
	private Object boardCards(Req r) {
		int bid = r.intVar("bid"), except = userId(String.valueOf(r.param("cardId")));
		JsonArray a = new JsonArray();
		for (JsonObject c : st.rows("card", "boardId", bid)) {
			if (intOf(c, "cardId") != except && intOf(c, "archived") == 0 && bid != 0) a.add(view(c, r.user, false));
		}
		return a;
	}

	/** POST action=create, type=parent|son|sibling, cardId=other; action=remove, cardId=other. */
	private Object relation(Req r) {
		JsonObject c = card(r);
		JsonObject other = cardById(userId(r.need("cardId")));
		int me = intOf(c, "cardId"), it = intOf(other, "cardId");
		if (me == it) throw new ApiError(400, "不能关联自己");
		toggle(c, "parentIds", it, false);
		toggle(other, "parentIds", me, false);
		toggle(c, "siblingIds", it, false);
		toggle(other, "siblingIds", me, false);
		if (r.need("action").equals("create")) {
			String type = r.need("type");
			if (type.equals("parent")) toggle(c, "parentIds", it, true);
			else if (type.equals("son")) toggle(other, "parentIds", me, true);
			else if (type.equals("sibling")) {
				toggle(c, "siblingIds", it, true);
				toggle(other, "siblingIds", me, true);
			} else throw new ApiError(400, "未知关联 " + type);
		}
		changed(c, r.user);
		return view(c, r.user, true);
	}

	/** POST index (-1 none, 0..5) → the card's label. */
	private Object setLabel(Req r) {
		JsonObject c = card(r);
		int index = userId(r.need("index"));
		if (index < -1 || index >= LABELS.length) throw new ApiError(400, "没有该标签");
		c.addProperty("labelIndex", index);
		c.addProperty("labelName", index < 0 ? "" : LABELS[index]);
		changed(c, r.user);
		return view(c, r.user, true);
	}

	/** POST …/create|update score (0..5), comment → the card; only its creator rates it. */
	private Object evaluate(Req r) {
		JsonObject c = card(r);
		if (intOf(c, "createUser") != r.user.userId) throw new ApiError(403, "没有权限评价");
		int score = userId(r.need("score"));
		String comment = r.need("comment");
		if (score < 0 || score > 5) throw new ApiError(400, "评分为0到5");
		if (r.vars.get("op").equals("create") == c.has("eva")) throw new ApiError(400, "评价不存在或已存在");
		JsonObject eva = new JsonObject();
		eva.addProperty("score", score);
		eva.addProperty("comment", comment);
		c.add("eva", eva);
		c.addProperty("evaluaterId", r.user.userId);
		changed(c, r.user);
		return view(c, r.user, true);
	}

	// ---- notes ----

	/** GET → the notes linked to the card (ArrayList<Note>). */
	private Object linkedNotes(Req r) {
		return view(card(r), r.user, true).get("noteList");
	}

	/** GET ?teamId=&pageId=&pageSize= → the team's published notes, newest first, one page. */
	private Object teamNotes(Req r) {
		int page = Math.max(1, userId(String.valueOf(r.param("pageId")))),
				size = Math.max(1, userId(String.valueOf(r.param("pageSize"))));
		List<JsonObject> notes = new ArrayList<JsonObject>();
		for (JsonObject n : st.rows("note", "teamId", r.need("teamId"))) {
			if (!deleted(n) && intOf(n, "type") != 1) notes.add(0, n);
		}
		JsonArray a = new JsonArray();
		for (int i = (page - 1) * size; i < Math.min(notes.size(), page * size); i++) a.add(notes.get(i));
		return a;
	}

	// ---- comments ----

	/** GET → the card's comments (model.Comment), newest first. */
	private Object comments(Req r) {
		int cid = intOf(card(r), "cardId");
		List<JsonObject> list = new ArrayList<JsonObject>(st.rows("comment", "cardId", cid));
		Collections.reverse(list);
		return list;
	}

	/**
	 * POST content → the comment; the card's people get a notification (7), and members of the card's community
	 * named after an "@" one of their own (22).
	 */
	private Object comment(Req r) {
		JsonObject c = card(r);
		String content = r.need("content");
		JsonObject m = new JsonObject();
		int id = st.newId();
		m.addProperty("commentId", id);
		m.addProperty("cardId", intOf(c, "cardId"));
		m.addProperty("userId", r.user.userId);
		m.addProperty("username", r.user.nickName);
		m.addProperty("content", content);
		m.addProperty("createTime", System.currentTimeMillis());
		st.table("comment").put(id, m);
		recount(intOf(c, "cardId"), r.user);
		JsonObject detail = new JsonObject();
		detail.addProperty("comment", content);
		Set<Integer> mentioned = new LinkedHashSet<Integer>();
		Store.Community community = st.communities.get(communityOf(c, r.user));
		if (community != null) {
			for (Integer uid : community.members.keySet()) {
				if (content.contains("@" + st.users.get(uid).nickName)) mentioned.add(uid);
			}
		}
		Set<Integer> others = people(c);
		others.removeAll(mentioned);
		notify(c, r.user, MENTIONED, detail, mentioned);
		notify(c, r.user, COMMENTED, detail, others);
		return m;
	}

	// ---- attachments ----

	/** The card's uploads as [{resourceId, name, extension}] (Attachment and Resourse read these). */
	private JsonArray attachments(JsonObject c) {
		JsonArray a = new JsonArray();
		for (Store.Resource res : st.resources.values()) {
			if ("card".equalsIgnoreCase(res.otype) && String.valueOf(intOf(c, "cardId")).equals(res.oid)) {
				JsonObject o = new JsonObject();
				o.addProperty("resourceId", res.resourceId);
				o.addProperty("name", res.name);
				o.addProperty("extension", extension(res.name));
				a.add(o);
			}
		}
		return a;
	}

	/** Writes the card's counts back to its row (board lists read them from there); a change of the card. */
	private void recount(int cardId, Store.User u) {
		JsonObject c = st.table("card").get(cardId);
		if (c == null) return;
		view(c, u, false);
		changed(c, u);
	}

	private static String extension(String name) {
		int dot = String.valueOf(name).lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	// ---- sharing ----

	/** POST → the public address of the card, as plain text; from then on it is served. */
	private Object share(Req r) {
		JsonObject c = card(r);
		c.addProperty("shared", 1);
		return Reply.text(server.url() + "/share/card/" + intOf(c, "cardId"));
	}

	/** GET (unsigned) → a shared card as a page. */
	private Object sharedPage(Req r) {
		JsonObject c = st.table("card").get(r.intVar("cid"));
		if (c == null || intOf(c, "shared") == 0 || intOf(c, "archived") == 1) throw new ApiError(404, "任务不存在");
		return NotesApi.page(str(c, "cardTitle"), "<p>" + NotesApi.escape(str(c, "cardContent")) + "</p>");
	}

	// ---- checklists ----

	/** POST data=CheckList {cardId, checkTitle} → the checklist. */
	private Object createCheckList(Req r) {
		JsonObject in = parse(r.need("data"));
		JsonObject c = cardById(intOf(in, "cardId"));
		String title = str(in, "checkTitle").trim();
		JsonObject ck = new JsonObject();
		int id = st.newId();
		long now = System.currentTimeMillis();
		ck.addProperty("checkId", id);
		ck.addProperty("cardId", intOf(c, "cardId"));
		ck.addProperty("boardId", intOf(c, "boardId"));
		ck.addProperty("checkTitle", title.isEmpty() ? "子任务" : title);
		ck.addProperty("createTime", now);
		ck.addProperty("updateTime", now);
		ck.addProperty("deleted", 0);
		st.table("checklist").put(id, ck);
		recount(intOf(c, "cardId"), r.user);
		return checkListJson(ck);
	}

	/** POST action=rename (data) | remove. */
	private Object checkListAction(Req r) {
		JsonObject ck = row("checklist", r.intVar("id"));
		String action = r.need("action");
		if (action.equals("rename")) ck.addProperty("checkTitle", r.need("data"));
		else if (action.equals("remove")) ck.addProperty("deleted", 1);
		else throw new ApiError(400, "未知操作 " + action);
		touch(ck);
		recount(intOf(ck, "cardId"), r.user);
		return checkListJson(ck);
	}

	/** POST data=CheckListItem {checkId, itemName} → the item. */
	private Object createItem(Req r) {
		JsonObject in = parse(r.need("data"));
		JsonObject ck = row("checklist", intOf(in, "checkId"));
		String name = str(in, "itemName").trim();
		if (name.isEmpty()) throw new ApiError(400, "子任务名称不能为空");
		JsonObject item = new JsonObject();
		int id = st.newId();
		long now = System.currentTimeMillis();
		item.addProperty("itemId", id);
		item.addProperty("checkId", intOf(ck, "checkId"));
		item.addProperty("cardId", intOf(ck, "cardId"));
		item.addProperty("itemName", name);
		item.addProperty("completed", 0);
		item.addProperty("deleted", 0);
		item.addProperty("userId", 0);
		item.addProperty("workload", 0);
		item.addProperty("createTime", now);
		item.addProperty("updateTime", now);
		st.table("checkitem").put(id, item);
		recount(intOf(ck, "cardId"), r.user);
		return item;
	}

	/**
	 * POST action=check|uncheck|rename (data)|remove|transfer (a new card in the item's card's list, the item
	 * removed; answers the card)|setdue (seconds, 0 clears)|assign (userId, 0 none)|setworkload (number).
	 */
	private Object itemAction(Req r) {
		JsonObject item = row("checkitem", r.intVar("id"));
		String action = r.need("action").toLowerCase(), data = r.param("data");
		touch(item);
		switch (action) {
		case "check":
		case "uncheck":
			item.addProperty("completed", action.equals("check") ? 1 : 0);
			break;
		case "rename":
			item.addProperty("itemName", r.need("data"));
			break;
		case "remove":
			item.addProperty("deleted", 1);
			break;
		case "transfer":
			return transfer(item, r.user);
		case "setdue":
			if (seconds(data) == 0) item.remove("dueTime");
			else item.addProperty("dueTime", seconds(data) * 1000);
			break;
		case "assign":
			item.addProperty("userId", userId(r.need("data")));
			break;
		case "setworkload":
			try {
				item.addProperty("workload", Double.parseDouble(r.need("data")));
			} catch (NumberFormatException e) {
				throw new ApiError(400, "工作量不是数字");
			}
			break;
		default:
			throw new ApiError(400, "未知操作 " + action);
		}
		recount(intOf(item, "cardId"), r.user);
		return item;
	}

	private Object transfer(JsonObject item, Store.User user) {
		JsonObject from = cardById(intOf(item, "cardId"));
		JsonObject c = newCard(str(item, "itemName"), user);
		for (String f : new String[] { "tlistId", "boardId", "teamId", "categoryId", "communityId", "cardType" }) {
			if (from.has(f)) c.add(f, from.get(f));
		}
		int pos = 0;
		for (JsonObject other : st.rows("card", "tlistId", intOf(c, "tlistId"))) pos = Math.max(pos, intOf(other, "pos") + 1);
		c.addProperty("pos", pos);
		c.addProperty("checked", intOf(item, "completed"));
		if (item.has("workload")) c.add("workload", item.get("workload"));
		if (item.has("dueTime")) c.add("dueTime", item.get("dueTime"));
		if (intOf(item, "userId") != 0) setInts(c, "userList", Collections.singletonList(intOf(item, "userId")));
		item.addProperty("deleted", 1);
		recount(intOf(from, "cardId"), user);
		return view(c, user, false);
	}
}
