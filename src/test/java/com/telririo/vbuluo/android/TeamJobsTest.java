/*
 * Drives team, board, list, card and member jobs through the app's screens against the test
 * server, then checks both what the screens show and what the server's Store holds. Before each
 * test, signIn logs in a new user, and st gives direct access to that server's tables. Rows are
 * set up in two ways: seed writes them straight into a table, while api, makeTeam, makeBoard and
 * makeCard make them through signed HTTP calls like the screens send. Each test then opens an
 * activity, acts on its views, and polls with waitFor or waitClock until the store or the screen
 * reaches the expected state.
 */
package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telririo.vbuluo.model.Board;
import com.telririo.vbuluo.model.Card;
import com.telririo.vbuluo.model.Community;
import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.server.Store;
import com.telririo.vbuluo.ui.view.MyCustomTlisLinearLayout;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Teams, boards, lists and members, each job through its screens against the server. */
public class TeamJobsTest extends AppTestBase {
	/**
	 * Static, so the count runs on across test instances in the same JVM; each signIn takes the
	 * next value, so every test gets its own user.
	 */
	private static final AtomicInteger USERS = new AtomicInteger();
	/**
	 * The Store of the running server, set in signIn; tests read and change its tables directly.
	 */
	private Store st;
	/**
	 * The signed-in user; its userId and latestCommunityId mark what the screens and the api calls
	 * act as.
	 */
	private Store.User me;

	/**
	 * Runs before each test, so me and st always belong to the current test's login.
	 */
	@Before
	public void signIn() {
		String email = "teamjobs" + USERS.incrementAndGet() + "@example.com";
		me = login(email, "secret1");
		st = server.store();
	}

	// ---- seeding and acting ----

	/** A row of a server table, as the team screens would have made it. */
	private JsonObject seed(String kind, Object... kv) {
		// The row is built here and keyed by an id the store hands out, so it gets the same kind
		// of key as a row the server makes itself.
		JsonObject o = new JsonObject();
		int id = st.newId();
		// The key is "tlistId" for "tlist" and kind + "Id" otherwise, for example "teammember"
		// gives "teammemberId"; id() reads keys by the same rule.
		o.addProperty(kind.equals("tlist") ? "tlistId" : kind + "Id", id);
		// kv alternates names and values, so it must hold whole pairs, or kv[k + 1] throws. Gson
		// turns each value into JSON, so 6 becomes the number 6 and "NOTE" becomes a string.
		for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], new Gson().toJsonTree(kv[k + 1]));
		st.table(kind).put(id, o);
		return o;
	}

	/**
	 * Reads a row's key by the same rule as seed, so id(row, "tlist") reads "tlistId"; throws if
	 * the row has no such key.
	 */
	private static int id(JsonObject row, String kind) {
		return row.get(kind.equals("tlist") ? "tlistId" : kind + "Id").getAsInt();
	}

	/**
	 * Builds the Team model that the team screens take as their "team" extra, with only the id and
	 * name filled in; the row must hold a teamName.
	 */
	private static Team team(JsonObject row) {
		Team t = new Team();
		t.setTeamId(id(row, "team"));
		t.setTeamName(row.get("teamName").getAsString());
		return t;
	}

	/** A tap on the view: the click goes to it or to the nearest parent that takes clicks. */
	private static void tap(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		// performClick returns true only when a click listener ran, so this fails if neither the
		// view nor any parent takes clicks.
		assertTrue(v.performClick());
	}

	/** Lays the list out tall enough to hold all its rows. */
	private static void layoutAll(View list) {
		// A fixed width of 480 px and a height of at most 8000 px, so the list measures itself
		// tall enough to hold its rows rather than one screenful.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
		// After layout, each row that fits within the measured height is a child view, so clickRow
		// and texts can find rows that a phone would need to scroll to.
		list.layout(0, 0, 480, list.getMeasuredHeight());
	}

	/** Taps the row of the list that shows this text. */
	private static void clickRow(Activity a, int listId, String text) {
		// The list's adapter fills it after a call returns, so the search is retried inside
		// waitFor and not done once.
		AbsListView list = (AbsListView) a.findViewById(listId);
		assertTrue(text + " not in the list", waitFor(() -> {
			// Laying out again on each try turns rows that arrived since the last try into
			// children.
			layoutAll(list);
			for (int k = 0; k < list.getChildCount(); k++) {
				if (find(list.getChildAt(k), text) != null) {
					// The adapter position is the first visible position plus the child index; for
					// example, the fourth child with first visible 0 is position 3.
					int position = list.getFirstVisiblePosition() + k;
					return list.performItemClick(list.getChildAt(k), position, list.getItemIdAtPosition(position));
				}
			}
			// No row shows the text yet, so waitFor keeps polling.
			return false;
		}));
	}

	/** A signed call to the server, as the team screens make it; the answer's JSON. */
	private static JsonElement api(String method, String path, String... form) throws Exception {
		// The URL is signed with the token and secret the app has stored after login, the way the
		// screens sign it, so the server treats the call as coming from me.
		String url = HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN + path);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Only POST sends a body; form is ignored for GET, so GET parameters go in the path
		// instead.
		if (method.equals("POST")) {
			StringBuilder body = new StringBuilder();
			for (int k = 0; k < form.length; k += 2) {
				// Names go in as given and only values are URL-encoded; for example
				// ("privacy","0","teamName","a b") gives "privacy=0&teamName=a+b".
				body.append(k == 0 ? "" : "&").append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
			}
			// HttpURLConnection refuses getOutputStream unless doOutput is set first.
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// For codes of 400 and up, getInputStream throws, so the body is read from the error
		// stream; this lets tests read refusals such as a 403 code as JSON.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			// The whole body is read and parsed, and the stream is closed by the try block.
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A team made as TabTeamAct makes it, with me its creator. */
	private JsonObject makeTeam(String name) throws Exception {
		// Privacy "0" is the only value this helper sends; the answer carries the new teamId,
		// which id(…, "team") reads.
		return api("POST", "/team/create", "communityId", String.valueOf(me.latestCommunityId), "privacy", "0", "teamName", name)
				.getAsJsonObject();
	}

	/** A board made as TeamBoardsAct makes it, with the default template's lists. */
	private JsonObject makeBoard(JsonObject team, String title) throws Exception {
		// data is a JSON string built by hand, holding the title and the team id as a string.
		// templateType "0" gives the board the default lists that the tests look up by title.
		return api("POST", "/board", "data", "{\"boardTitle\":\"" + title + "\",\"teamId\":\"" + id(team, "team") + "\"}",
				"templateType", "0").getAsJsonObject();
	}

	/**
	 * Alerts can come after a server answer, so this polls instead of checking once.
	 */
	private static void assertAlert(String text) {
		// String.valueOf lets a dialog without a message compare as "null" rather than throwing.
		assertTrue("no alert " + text, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
	}

	/** The intent as another activity receives it: its extras copied, as when it crosses processes. */
	private static Intent parceled(Intent intent) {
		// Writing the intent to a Parcel and reading it back gives the receiving activity new
		// copies of its extras, so it cannot share objects with the sender.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		// The read must start at the front of the parcel, where writeToParcel started.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		// The copy holds its own data, so the parcel can go back to its pool.
		p.recycle();
		return copy;
	}

	// ---- the team tab ----

	@Test
	public void teamTabShowsRecentAndFavouriteBoardsAndMyTeams() throws Exception {
		// Three calls in a row: a team, then two boards in it.
		JsonObject t = makeTeam("市场部"), recent = makeBoard(t, "发布会"), fav = makeBoard(t, "年度计划");
		api("GET", "/board/" + id(recent, "board") + "?depth=card&userfull=true"); // opened, as ViewPagerActivity does
		// Marks the second board as a favourite, so the tab lists it under favourites.
		api("POST", "/board/" + id(fav, "board") + "/favorite/set");

		TeamAct a = open(TeamAct.class, null);
		assertShows(a, "年度计划");
		// The opened board shows under recent boards, and its row starts ViewPagerActivity with
		// that board's id.
		view(a, "发布会").performClick();
		Intent board = nextStarted();
		assertEquals(ViewPagerActivity.class.getName(), board.getComponent().getClassName());
		assertEquals(id(recent, "board"), board.getIntExtra("boardId", 0));

		makeTeam("研发部");
		// Pulling the refresh view down by 600 px reloads the tab, so the team made after the tab
		// opened shows up.
		pull(a.findViewById(R.id.tab_team_pull_refresh_view), 600);
		view(a, "研发部").performClick();
		Intent teamBoards = nextStarted();
		assertEquals(TeamBoardsAct.class.getName(), teamBoards.getComponent().getClassName());
		assertEquals("研发部", ((Team) teamBoards.getSerializableExtra("team")).getTeamName());

		api("GET", "/board/" + id(fav, "board") + "?depth=card&userfull=true");
		a.sendBroadcast(new Intent("action.refreshteamboards")); // what a board sends when it closes
		assertTrue(waitFor(() -> Collections.frequency(texts(a), "年度计划") == 2)); // favourite and recent
		// The board opened first stays listed once, with no copy added.
		assertEquals(1, Collections.frequency(texts(a), "发布会"));
	}

	// ---- all teams ----

	@Test
	public void allTeamsListsTheCommunityTeamsAndCreatesOne() throws Exception {
		// A team that exists before the screen opens, so the first load must show it.
		makeTeam("市场部");
		TabTeamAct a = open(TabTeamAct.class, intent(TabTeamAct.class).putExtra("community", new Community()));
		assertShows(a, "市场部");
		a.findViewById(R.id.createboard).performClick();
		((EditText) a.findViewById(R.id.et_name)).setText("设计组");
		a.findViewById(R.id.confirm).performClick();
		assertShows(a, "设计组");
		// The team made by the screen's dialog, read from the store.
		JsonObject made = st.rows("team", "teamName", "设计组").get(0);
		assertEquals(me.latestCommunityId, made.get("communityId").getAsInt());
		assertEquals(0, made.get("privacy").getAsInt());
		// The creator's membership has role 9, the value this class reads as the creator's role
		// elsewhere, too.
		assertEquals(9, st.rows("teammember", "teamId", id(made, "team")).get(0).get("role").getAsInt());
	}

	/**
	 * Both checks are made before any call: an empty name is refused, and privacy is refused for
	 * this community.
	 */
	@Test
	public void aTeamNeedsANameAndAFreeCommunityGetsNoPrivateTeam() throws Exception {
		// No team exists yet, so only the dialog's checks decide what happens.
		TabTeamAct a = open(TabTeamAct.class, intent(TabTeamAct.class).putExtra("community", new Community()));
		a.findViewById(R.id.createboard).performClick();
		a.findViewById(R.id.confirm).performClick();
		assertToast("项目组名称不能为空！");
		((EditText) a.findViewById(R.id.et_name)).setText("秘密组");
		// Switches the new team to private before confirming.
		a.findViewById(R.id.privacy).performClick();
		a.findViewById(R.id.confirm).performClick();
		assertToast("免费版V部落无法创建私密团队");
		// The screen refused before any call, so no team row was made.
		assertTrue(st.rows("team", "teamName", "秘密组").isEmpty());
		// the server holds to it as well
		JsonObject refused = api("POST", "/team/create", "communityId", String.valueOf(me.latestCommunityId), "privacy", "1",
				"teamName", "秘密组").getAsJsonObject();
		// The refusal comes back as JSON with code 403, read through the error stream in api.
		assertEquals(403, refused.get("code").getAsInt());
	}

	// ---- a team's boards ----

	@Test
	public void teamBoardsCreatesABoardFromATemplateAndOpensTheTeamPages() throws Exception {
		// The team holds one board before the screen opens.
		JsonObject t = makeTeam("市场部");
		makeBoard(t, "发布会");
		TeamBoardsAct a = open(TeamBoardsAct.class, intent(TeamBoardsAct.class).putExtra("team", team(t)));
		assertShows(a, "发布会");

		a.findViewById(R.id.team_boards_opeart_btn).performClick();
		// Chooses the popup's create-board item, which opens the name dialog.
		clickPopup(R.id.createteam);
		((EditText) a.findViewById(R.id.et_name)).setText("周会");
		a.findViewById(R.id.model).performClick();
		// Picks the weekly-meeting template; the button then shows its name.
		clickPopup(R.id.lihui);
		assertEquals("周例会", ((TextView) a.findViewById(R.id.model)).getText().toString());
		a.findViewById(R.id.confirm).performClick();
		// Opening the new board's row starts its screen, whose boardId extra finds the row in the
		// store.
		clickRow(a, R.id.boardslist, "周会");
		Intent opened = nextStarted();
		JsonObject board = st.table("board").get(opened.getIntExtra("boardId", 0));
		assertEquals("周会", board.get("boardTitle").getAsString());
		// The chosen template is kept in the store under this name.
		assertEquals("weeklyMeetings", board.get("templateType").getAsString());
		// That template gives the board three lists.
		assertEquals(3, st.rows("tlist", "boardId", id(board, "board")).size());

		// pages and items pair by index, so the class at k is the screen that item k opens; both
		// arrays must keep the same length and order.
		Class<?>[] pages = { TeamNotesAct.class, TeamMember.class, SomeTeamAct.class };
		int[] items = { R.id.teamNotesTex, R.id.teamMemberTex, R.id.teamFeedsTex };
		for (int k = 0; k < items.length; k++) {
			a.findViewById(R.id.team_boards_opeart_btn).performClick();
			clickPopup(items[k]);
			Intent page = nextStarted();
			assertEquals(pages[k].getName(), page.getComponent().getClassName());
			// Each page gets the team as an extra, with the same id.
			assertEquals(id(t, "team"), (int) ((Team) page.getSerializableExtra("team")).getTeamId());
		}
	}

	@Test
	public void leavingAndDeletingATeam() throws Exception {
		// A second team is made for the deleting part, so that leaving and deleting act on
		// different teams.
		JsonObject t = makeTeam("市场部"), other = makeTeam("研发部");
		// The email holds my userId, so it differs between tests.
		Store.User boss = st.register("boss" + me.userId + "@example.com", "x", "老板");
		st.communities.get(me.latestCommunityId).members.put(boss.userId, 1);
		seed("teammember", "teamId", id(t, "team"), "userId", boss.userId, "role", 6);

		TeamBoardsAct a = open(TeamBoardsAct.class, intent(TeamBoardsAct.class).putExtra("team", team(t)));
		a.findViewById(R.id.team_boards_opeart_btn).performClick();
		clickPopup(R.id.exitteam);
		confirmDialog();
		// Leaving removes only my membership, so one row is left.
		assertTrue(waitFor(() -> st.rows("teammember", "teamId", id(t, "team")).size() == 1));
		assertTrue(a.isFinishing());

		TeamBoardsAct b = open(TeamBoardsAct.class, intent(TeamBoardsAct.class).putExtra("team", team(other)));
		b.findViewById(R.id.team_boards_opeart_btn).performClick();
		clickPopup(R.id.archiveteam);
		confirmDialog();
		// Deleting sets the team's deleted flag and keeps the row.
		assertTrue(waitFor(() -> st.table("team").get(id(other, "team")).get("deleted").getAsInt() == 1));
		// Of the two teams made here, only the one not deleted still counts.
		assertEquals(1, st.teamCount(me.latestCommunityId));
		// the answer reaches the screen, which tells the team lists to reload
		assertTrue(waitFor(() -> shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "action.refreshteam1".equals(i.getAction()))));
	}

	// ---- a board ----

	private static <T extends Activity> T page(ViewPagerActivity p, Class<T> cls) {
		// A one-element array lets the lambda hand back the activity it found.
		Activity[] page = new Activity[1];
		// The board screen's pages are local activities kept under each class's simple name; they
		// may start later, so this waits.
		assertTrue(cls + " not shown", waitFor(() -> (page[0] = p.getLocalActivityManager().getActivity(cls.getSimpleName())) != null));
		return cls.cast(page[0]);
	}

	/** The column of the board showing this list title. */
	private static View column(Activity a, String title) {
		// The title's view sits somewhere inside its column.
		View v = view(a, title);
		while (!(v instanceof MyCustomTlisLinearLayout)) v = (View) v.getParent();
		// Climbs parents until the column layout is reached; with no such ancestor, the cast of a
		// parent that is not a View throws.
		return v;
	}

	/**
	 * Reads the board's lists anew on each call, so a waitFor around it sees lists the screens
	 * add.
	 */
	private JsonObject listNamed(JsonObject board, String title) {
		for (JsonObject l : st.rows("tlist", "boardId", id(board, "board"))) {
			if (l.get("tlistTitle").getAsString().equals(title)) return l;
		}
		// null when no list of the board has this title.
		return null;
	}

	/**
	 * Runs one board through adding, renaming, marking as complete, checking a card, archiving a
	 * list and closing, then adds a list to a board with no lists.
	 */
	@Test
	public void aBoardAddsListsAndCardsRenamesArchivesMarksChecksAndCloses() throws Exception {
		JsonObject t = makeTeam("市场部"), board = makeBoard(t, "发布会");
		ViewPagerActivity p = open(ViewPagerActivity.class, intent(ViewPagerActivity.class).putExtra("boardId", id(board, "board")));
		BoardsAndTlistsAct b = page(p, BoardsAndTlistsAct.class);
		assertShows(b, "待办");

		b.findViewById(R.id.add_cardList_btn).performClick();
		((EditText) b.findViewById(R.id.cardList_editText)).setText("复盘");
		b.findViewById(R.id.add_cardlist_btn).performClick();
		// The new list's column must be on screen before it is used.
		View review = column(b, "复盘");

		View todo = column(b, "待办");
		todo.findViewById(R.id.addcard_img).performClick();
		((EditText) todo.findViewById(R.id.cardname_edit)).setText("写新闻稿");
		todo.findViewById(R.id.addcard_btn).performClick();
		assertShows(b, "写新闻稿");
		JsonObject card = st.rows("card", "cardTitle", "写新闻稿").get(0);
		// The card lands in the list whose column added it.
		assertEquals(id(listNamed(board, "待办"), "tlist"), card.get("tlistId").getAsInt());

		View doing = column(b, "进行中");
		doing.findViewById(R.id.card_list_title_edit).performClick();
		((EditText) doing.findViewById(R.id.cardname_edit1)).setText("处理中");
		doing.findViewById(R.id.addcard_btn1).performClick();
		// Renaming a list is a server call, so this waits for the row to change.
		assertTrue(waitFor(() -> listNamed(board, "处理中") != null));

		review.findViewById(R.id.boards_tlists_operation).performClick();
		clickPopup(R.id.set_as_fin_list);
		confirmDialog();
		assertToast("修改成功！");
		// Marking a list as complete moves the flag there: the list marked before loses it.
		assertEquals(1, listNamed(board, "复盘").get("markComplete").getAsInt());
		assertEquals(0, listNamed(board, "已完成").get("markComplete").getAsInt());

		column(b, "待办").findViewById(R.id.task_item_checkbox).performClick();
		// Checking a card moves it to the list now marked as complete.
		assertTrue(waitFor(() -> find(column(b, "复盘"), "写新闻稿") != null));
		assertEquals(id(listNamed(board, "复盘"), "tlist"), card.get("tlistId").getAsInt());
		assertEquals(1, card.get("checked").getAsInt());

		column(b, "处理中").findViewById(R.id.boards_tlists_operation).performClick();
		clickPopup(R.id.delcol);
		confirmDialog();
		assertTrue(waitFor(() -> !texts(b).contains("处理中")));
		// Archiving keeps the list's row and sets its archived flag, and the column leaves the
		// screen.
		assertEquals(1, listNamed(board, "处理中").get("archived").getAsInt());

		b.findViewById(R.id.opreate_btn).performClick();
		clickPopup(R.id.delboard);
		confirmDialog();
		// Closing a board sets its closed flag and keeps the row.
		assertTrue(waitFor(() -> st.table("board").get(id(board, "board")).get("closed").getAsInt() == 1));

		JsonObject empty = makeBoard(t, "空白");
		// Removes the default lists under the server's lock, so the board opens with no lists at
		// all.
		synchronized (server) {
			st.table("tlist").values().removeIf(l -> l.get("boardId").getAsInt() == id(empty, "board"));
		}
		BoardsAndTlistsAct e = page(open(ViewPagerActivity.class,
				intent(ViewPagerActivity.class).putExtra("boardId", id(empty, "board"))), BoardsAndTlistsAct.class);
		e.findViewById(R.id.add_cardList_btn).performClick();
		((EditText) e.findViewById(R.id.cardList_editText)).setText("第一列");
		e.findViewById(R.id.add_cardlist_btn).performClick();
		// column fails if the first list on an empty board never shows.
		column(e, "第一列");
	}

	/** A card made as a board column makes it. */
	private JsonObject makeCard(JsonObject list, String title) throws Exception {
		// The tlistId goes into the JSON as a number.
		JsonObject c = api("POST", "/card", "data", "{\"tlistId\":" + id(list, "tlist") + ",\"cardTitle\":\"" + title + "\"}")
				.getAsJsonObject();
		// Returns the store's row and not the answer; tests then add fields to it, such as checked
		// or planTime.
		return st.table("card").get(c.get("cardId").getAsInt());
	}

	private static List<String> cardTitles(Board board) {
		// Card titles in list order, then in each list's card order, so equality checks also check
		// order.
		List<String> titles = new ArrayList<String>();
		for (TList l : board.getApiTlists()) {
			for (Card c : l.getApiCards()) titles.add(c.getCardTitle());
		}
		return titles;
	}

	@Test
	public void filterABoardByStatusLabelAndMember() throws Exception {
		// All three cards go in the same list, each set apart by one field.
		JsonObject t = makeTeam("市场部"), board = makeBoard(t, "发布会"), todo = listNamed(board, "待办");
		// A checked card, which the unfinished filter leaves out.
		makeCard(todo, "旧任务").addProperty("checked", 1);
		makeCard(todo, "绿色任务").addProperty("labelIndex", 0);
		JsonArray mine = new JsonArray();
		mine.add(me.userId);
		// The only card assigned to me, which the member filter keeps.
		makeCard(todo, "我的任务").add("userList", mine);

		ViewPagerActivity p = open(ViewPagerActivity.class, intent(ViewPagerActivity.class).putExtra("boardId", id(board, "board")));
		BoardsAndTlistsAct b = page(p, BoardsAndTlistsAct.class);
		assertShows(b, "绿色任务");
		b.findViewById(R.id.opreate_btn).performClick();
		clickPopup(R.id.filterboard);
		Intent filter = nextStarted();
		assertEquals(FilterBoardAct.class.getName(), filter.getComponent().getClassName());

		// The filter screen gets a parceled copy, so changes it makes to the board it was given
		// cannot reach the board screen.
		FilterBoardAct f = open(FilterBoardAct.class, parceled(filter));
		f.findViewById(R.id.filter_unfinished_btn).performClick();
		view(f, "绿色").performClick();
		f.findViewById(R.id.filter_done_btn).performClick();
		assertEquals(1027, shadowOf(f).getResultCode());
		Intent result = shadowOf(f).getResultIntent();
		// Unfinished plus the green label leave one card: the checked card and the card without a
		// label drop out.
		assertEquals(Arrays.asList("绿色任务"), cardTitles((Board) result.getSerializableExtra("boardResult")));

		FilterBoardAct byMember = open(FilterBoardAct.class, parceled(filter));
		// A member's name need not be clickable itself, so tap climbs to the part that takes the
		// click.
		tap(view(byMember, me.nickName));
		byMember.findViewById(R.id.filter_done_btn).performClick();
		assertEquals(Arrays.asList("我的任务"),
				cardTitles((Board) shadowOf(byMember).getResultIntent().getSerializableExtra("boardResult")));

		// Hands the filter's result to the board screen as the filter screen's answer.
		shadowOf(b).receiveResult(filter, 1027, result);
		assertTrue(waitFor(() -> !texts(b).contains("我的任务")));
		assertTrue(texts(b).contains("绿色任务"));
	}

	// ---- a board's calendar, lists and cards ----

	private static void showPage(ViewPagerActivity p, int position) {
		((ViewPager) p.findViewById(R.id.viewpage)).setCurrentItem(position);
	}

	/**
	 * The Device fields are static and shared, so they are set only around the check and restored
	 * in the finally block even when it fails.
	 */
	@Test
	public void aBoardsCalendarShowsItsDatedCardsAndADaysCards() throws Exception {
		JsonObject t = makeTeam("市场部"), board = makeBoard(t, "发布会");
		// Today at noon, so the card falls on today's calendar cell.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		JsonObject card = makeCard(listNamed(board, "待办"), "交稿");
		card.addProperty("planTime", noon.getTimeInMillis()); // dates as the card's detail screen sets them
		// Due one hour after the plan time: 3600000 ms.
		card.addProperty("dueTime", noon.getTimeInMillis() + 3600000L);
		// what StartActivity measures on a phone screen: room for two events in a calendar cell
		int[] measured = { Device.maxEventCount4, Device.maxEventCount5, Device.maxEventCount6 };
		// A cell's room for events, set here to two.
		Device.maxEventCount4 = Device.maxEventCount5 = Device.maxEventCount6 = 2;
		try {
			showDayOfCalendar(board, card, noon);
		} finally {
			Device.maxEventCount4 = measured[0];
			Device.maxEventCount5 = measured[1];
			Device.maxEventCount6 = measured[2];
		}
	}

	/**
	 * Opens the calendar page of the board and follows the card to the day's screen and then to
	 * the card's detail screen.
	 */
	private void showDayOfCalendar(JsonObject board, JsonObject card, Calendar noon) {
		ViewPagerActivity p = open(ViewPagerActivity.class, intent(ViewPagerActivity.class).putExtra("boardId", id(board, "board")));
		// Waiting for the card on the first page ensures the board has loaded before the calendar
		// page is shown.
		assertShows(page(p, BoardsAndTlistsAct.class), "交稿");
		// Page 1 of the board's pager is the calendar.
		showPage(p, 1);
		CalendarBoardAct c = page(p, CalendarBoardAct.class);
		View[] event = new View[1];
		// Polled with waitClock until the card's text shows in the calendar; the array passes the
		// found view out of the lambda.
		assertTrue("calendar shows " + texts(c), waitClock(() -> (event[0] = find(c.getWindow().getDecorView(), "交稿")) != null));
		tap(event[0]);
		Intent day = nextStarted();
		assertEquals(DayEventAct.class.getName(), day.getComponent().getClassName());
		assertEquals(id(board, "board"), day.getIntExtra("boardId", 0));
		// The day goes over as the day of the month in text; for example, the 7th is "7".
		assertEquals(String.valueOf(noon.get(Calendar.DAY_OF_MONTH)), day.getStringExtra("day"));

		DayEventAct d = open(DayEventAct.class, parceled(day));
		tap(view(d, "交稿"));
		Intent detail = nextStarted();
		assertEquals(TaskCardDetailAct.class.getName(), detail.getComponent().getClassName());
		assertEquals(id(card, "card"), detail.getIntExtra("cardId", 0));
	}

	/**
	 * Follows a board's list page to that list's cards, then makes a card through the create
	 * screen and another by taking a photo.
	 */
	@Test
	public void aBoardsListsOpenAListsCardsWhereCardsAreCreatedAlsoWithAPhoto() throws Exception {
		JsonObject t = makeTeam("市场部"), board = makeBoard(t, "发布会"), todo = listNamed(board, "待办");
		makeCard(todo, "交稿");
		ViewPagerActivity p = open(ViewPagerActivity.class, intent(ViewPagerActivity.class).putExtra("boardId", id(board, "board")));
		page(p, BoardsAndTlistsAct.class);
		// Page 2 of the board's pager lists the board's lists.
		showPage(p, 2);
		BoardTlistsAct lists = page(p, BoardTlistsAct.class);
		clickRow(lists, R.id.tlistslist, "待办");
		Intent cards = nextStarted();
		TlistTasksAct a = open(TlistTasksAct.class, parceled(cards));
		assertShows(a, "交稿");

		a.findViewById(R.id.task_create_ordinary_btn).performClick();
		TaskCreateAct create = open(TaskCreateAct.class, parceled(nextStarted()));
		((EditText) create.findViewById(R.id.task_card_title_tex)).setText("定场地");
		create.findViewById(R.id.task_create_done_btn).performClick();
		Intent detail = nextStarted();
		assertEquals(TaskCardDetailAct.class.getName(), detail.getComponent().getClassName());
		// The store row of the new card, found by the id the detail screen was started with.
		JsonObject made = st.table("card").get(detail.getIntExtra("cardId", 0));
		assertEquals("定场地", made.get("cardTitle").getAsString());
		assertEquals(id(todo, "tlist"), made.get("tlistId").getAsInt());
		// The list screen reloads only on a pull, after which the new card shows.
		pull(a.findViewById(R.id.main_pull_refresh_view), 600);
		assertShows(a, "定场地");

		File photo = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(R.id.task_create_camere_btn).performClick();
		Intent camera = nextStarted();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The camera answers OK with no data intent.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Intent[] opened = new Intent[1];
		// The card is made by server calls after the result, so this polls with waitClock for the
		// screen the card opens.
		assertTrue(waitClock(() -> (opened[0] = shadowOf(a).getNextStartedActivity()) != null));
		int cardId = opened[0].getIntExtra("cardId", 0);
		// A card made from a photo gets a title holding this mark.
		assertTrue(st.table("card").get(cardId).get("cardTitle").getAsString().contains("-拍照任务-"));
		Store.Resource attached = null;
		// Scans every stored resource for one attached to this card; if several match, the last
		// one found is kept.
		for (Store.Resource res : st.resources.values()) {
			if ("card".equals(res.otype) && String.valueOf(cardId).equals(res.oid)) attached = res;
		}
		assertTrue("no photo on card " + cardId, attached != null && attached.data.length > 0 && attached.name.endsWith(".jpg"));
	}

	// ---- team members ----

	/** Another member of my community. */
	private Store.User colleague(String nick) {
		// The email holds my userId, so the same nickname gives a new user in each test.
		Store.User u = st.register(nick + me.userId + "@example.com", "x", nick);
		// Joins the user to my community, so the add-member list can offer them.
		st.communities.get(me.latestCommunityId).members.put(u.userId, 1);
		return u;
	}

	/**
	 * Reads the role from the team's membership rows.
	 */
	private int roleOf(JsonObject team, Store.User u) {
		for (JsonObject m : st.rows("teammember", "teamId", id(team, "team"))) {
			if (m.get("userId").getAsInt() == u.userId) return m.get("role").getAsInt();
		}
		// 0 means no membership row, which is how removal is checked.
		return 0;
	}

	/**
	 * Roles as this class uses them: 3 a member, 6 an admin, 9 the creator.
	 */
	@Test
	public void membersShowTheirRolesAndAMemberIsMadeAdminAndBackInTheProfile() throws Exception {
		JsonObject t = makeTeam("市场部");
		Store.User li = colleague("小李");
		seed("teammember", "teamId", id(t, "team"), "userId", li.userId, "role", 3);
		TeamMember members = open(TeamMember.class, intent(TeamMember.class).putExtra("team", team(t)));
		assertShows(members, "创建者");
		clickRow(members, R.id.teammemberlist, "小李");
		MemberProfileAct profile = open(MemberProfileAct.class, parceled(nextStarted()));
		assertShows(profile, li.email);
		profile.findViewById(R.id.setting_btn).performClick();
		clickPopup(R.id.setmanage);
		// The make-admin item gives role 6.
		assertTrue(waitFor(() -> roleOf(t, li) == 6));

		profile.findViewById(R.id.back_lin).performClick(); // tells the member list to reload
		assertShows(members, "管理员");
		clickRow(members, R.id.teammemberlist, "小李");
		MemberProfileAct again = open(MemberProfileAct.class, parceled(nextStarted()));
		again.findViewById(R.id.setting_btn).performClick();
		clickPopup(R.id.canclemanage);
		// The cancel-admin item gives role 3 back.
		assertTrue(waitFor(() -> roleOf(t, li) == 3));
	}

	@Test
	public void membersAreAddedAndRemovedFromTheCommunityList() throws Exception {
		// 小李 is already a member, 小王 only in the community.
		JsonObject t = makeTeam("市场部");
		Store.User li = colleague("小李"), wang = colleague("小王");
		seed("teammember", "teamId", id(t, "team"), "userId", li.userId, "role", 3);
		TeamMember members = open(TeamMember.class, intent(TeamMember.class).putExtra("team", team(t)));
		assertShows(members, "小李");
		members.findViewById(R.id.addmember).performClick();
		AddMember add = open(AddMember.class, parceled(nextStarted()));
		clickRow(add, R.id.addmemberlist, "小王");
		// Tapping a community member who is not in the team adds them as role 3.
		assertTrue(waitFor(() -> roleOf(t, wang) == 3));
		clickRow(add, R.id.addmemberlist, "小李");
		// Tapping one who is in the team removes them, leaving no row.
		assertTrue(waitFor(() -> roleOf(t, li) == 0));
		add.findViewById(R.id.back_lin).performClick(); // tells the member list to reload
		assertShows(members, "小王");
		// The reloaded list drops the removed member.
		assertTrue(waitFor(() -> !texts(members).contains("小李")));
	}

	@Test
	public void theLastAdminStays() throws Exception {
		JsonObject t = makeTeam("市场部");
		Store.User li = colleague("小李");
		seed("teammember", "teamId", id(t, "team"), "userId", li.userId, "role", 3);
		TeamMember members = open(TeamMember.class, intent(TeamMember.class).putExtra("team", team(t)));
		clickRow(members, R.id.teammemberlist, me.nickName);
		MemberProfileAct profile = open(MemberProfileAct.class, parceled(nextStarted()));
		profile.findViewById(R.id.setting_btn).performClick();
		clickPopup(R.id.canclemanage);
		// Cancelling my admin role is refused on the screen with an alert.
		assertAlert("不能取消最后一位管理员！");

		members.findViewById(R.id.addmember).performClick();
		AddMember add = open(AddMember.class, parceled(nextStarted()));
		clickRow(add, R.id.addmemberlist, me.nickName);
		// Removing me is refused in the same way.
		assertAlert("不能移除最后一位管理员！");
		// Neither refusal changed my role.
		assertEquals(9, roleOf(t, me));
		// the server holds to it as well
		assertEquals(400, api("POST", "/team/" + id(t, "team") + "/assign/role", "uid", String.valueOf(me.userId), "role", "MEMBER")
				.getAsJsonObject().get("code").getAsInt());
		// Both server calls answer code 400 and leave my role as it was.
		assertEquals(400, api("GET", "/team/" + id(t, "team") + "/member/remove?uids=" + me.userId).getAsJsonObject().get("code").getAsInt());
		assertEquals(9, roleOf(t, me));
	}

	// ---- the team feed ----

	@Test
	public void theTeamFeedLoadsNewerAndOlderItemsByPullingAndOpensThem() throws Exception {
		// One note and twenty cards give the feed more than its first load holds.
		JsonObject t = makeTeam("市场部"), todo = listNamed(makeBoard(t, "发布会"), "待办");
		JsonObject note = seed("note", "title", "周报", "description", "本周进展", "teamId", id(t, "team"), "type", 0,
				"creatorId", me.userId, "deleted", 0);
		seed("teamfeed", "teamId", id(t, "team"), "type", "NOTE", "objectId", id(note, "note"), "userName", me.nickName,
				"detail", "发表了文章", "createTime", 1000L, "updateTime", 1000L);
		for (int k = 1; k <= 20; k++) makeCard(todo, "任务" + k);
		SomeTeamAct a = open(SomeTeamAct.class, intent(SomeTeamAct.class).putExtra("team", team(t)));
		ListView feed = (ListView) a.findViewById(R.id.someteamfeed_listview);
		// The first load shows twenty items, the cards.
		assertTrue(waitFor(() -> feed.getCount() == 20));
		assertShows(a, "任务20");

		layoutAll(feed);
		// Pulling up by 600 px loads older items, which adds the note as the 21st.
		pull(a.findViewById(R.id.main_pull_refresh_view), -600);
		assertTrue(waitFor(() -> feed.getCount() == 21));
		clickRow(a, R.id.someteamfeed_listview, "周报");
		Intent opened = nextStarted();
		assertEquals(NoteDetailAct.class.getName(), opened.getComponent().getClassName());
		assertEquals(id(note, "note"), opened.getIntExtra("noteId", 0));

		makeCard(todo, "新任务");
		// Back to the top of the list, so the pull down that follows loads newer items.
		feed.setSelection(0);
		layoutAll(feed);
		pull(a.findViewById(R.id.main_pull_refresh_view), 600);
		// The new card's item is the 22nd.
		assertTrue(waitFor(() -> feed.getCount() == 22));
		clickRow(a, R.id.someteamfeed_listview, "新任务");
		opened = nextStarted();
		assertEquals(TaskCardDetailAct.class.getName(), opened.getComponent().getClassName());
		assertEquals(st.rows("card", "cardTitle", "新任务").get(0).get("cardId").getAsInt(), opened.getIntExtra("cardId", 0));
	}

	/**
	 * Two notes stay two items, but a card made and then renamed shows once, at the top.
	 */
	@Test
	public void theTeamFeedKeepsEveryPublishedNoteAndShowsAChangedCardOnceAtTheTop() throws Exception {
		JsonObject t = makeTeam("市场部"), card = makeCard(listNamed(makeBoard(t, "发布会"), "待办"), "交稿");
		String team = String.valueOf(id(t, "team"));
		api("POST", "/note/create", "teamId", team, "title", "周报", "content", "", "createType", "note");
		SomeTeamAct a = open(SomeTeamAct.class, intent(SomeTeamAct.class).putExtra("team", team(t)));
		ListView feed = (ListView) a.findViewById(R.id.someteamfeed_listview);
		// The note and the card's item make two.
		assertTrue(waitFor(() -> feed.getCount() == 2));

		api("POST", "/note/create", "teamId", team, "title", "月报", "content", "", "createType", "note");
		// Renaming the card changes its item and does not add one.
		api("POST", "/card/" + id(card, "card"), "action", "rename", "data", "交初稿");
		pull(a.findViewById(R.id.main_pull_refresh_view), 600);
		// One new note and the changed card item give three items, not four.
		assertTrue(waitFor(() -> feed.getCount() == 3));
		layoutAll(feed);
		List<String> shown = texts(a);
		// Top to bottom: the renamed card, the newer note, the older note.
		assertTrue(shown.toString(), shown.indexOf("交初稿") < shown.indexOf("月报") && shown.indexOf("月报") < shown.indexOf("周报"));
	}

	// ---- the team's notes and members opened on their own ----

	@Test
	public void teamNotesAndMembersLoadWhenOpenedOnTheirOwn() throws Exception {
		// The note is seeded with everything the notes page reads.
		JsonObject t = makeTeam("市场部");
		long now = System.currentTimeMillis();
		seed("note", "title", "周报", "content", "", "teamId", id(t, "team"), "type", 0, "creatorId", me.userId, "deleted", 0,
				"locked", 0, "createTime", now, "updateTime", now);
		assertShows(open(TeamNotesAct.class, intent(TeamNotesAct.class).putExtra("team", team(t))), "周报");
		assertShows(open(TeamMember.class, intent(TeamMember.class).putExtra("team", team(t))), me.nickName);
	}

	// ---- screens no job above reaches ----

	@Test
	public void quickCardCreationPicksABoardAndList() throws Exception {
		// The only board, made with the default lists.
		JsonObject board = makeBoard(makeTeam("市场部"), "发布会");
		// Opened with no intent, the screen picks a board and list on its own.
		TaskCardCreateAct a = open(TaskCardCreateAct.class, null);
		assertShows(a, "发布会");
		assertShows(a, "待办");
		((EditText) a.findViewById(R.id.task_card_title_tex)).setText("订机票");
		a.findViewById(R.id.task_create_done_btn).performClick();
		Intent detail = nextStarted();
		assertEquals(TaskCardDetailAct.class.getName(), detail.getComponent().getClassName());
		// The card's row, found by the id the detail screen was started with.
		JsonObject card = st.table("card").get(detail.getIntExtra("cardId", 0));
		assertEquals("订机票", card.get("cardTitle").getAsString());
		// The card goes into the list the screen picked.
		assertEquals(id(listNamed(board, "待办"), "tlist"), card.get("tlistId").getAsInt());
	}
}
