/*
 * Drives the app's task screens in Robolectric against the replacement server's store. Tests write
 * rows straight into the store, open a screen, click and type as a user would, then wait for the
 * store and the shown texts to change. seed gives each test two fresh logged-in users, a team
 * holding both, a board with an open list and a done list, and one card. Screens started by a
 * click are picked up from the application's started intents through follow and startedCard, and
 * their results are handed to the caller through back. settle runs after each test so that late
 * answers land before the next test begins.
 */
package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telririo.vbuluo.model.Attachment;
import com.telririo.vbuluo.model.Device;
import com.telririo.vbuluo.model.TList;
import com.telririo.vbuluo.model.Task;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.server.Store;
import com.telririo.vbuluo.ui.view.Mp3PlayerDailog;
import com.telririo.vbuluo.ui.view.PullToRefreshView;
import com.telririo.vbuluo.ui.view.wheelclock.DateWheelDialog;
import com.telririo.vbuluo.ui.view.wheelclock.WheelView;
import com.telririo.vbuluo.utils.DateUtils;
import com.telririo.vbuluo.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/** The task bench, the card detail and the screens it opens. */
public class CardJobsTest extends AppTestBase {
	/**
	 * The replacement server's store, read and written directly: tests seed rows into it and then
	 * check what the app's requests stored there.
	 */
	private Store st;
	/**
	 * me logs in last in seed, so the app's session is me's. mate is the second member that the
	 * pickers, the feed and the notifications are checked against.
	 */
	private Store.User me, mate;
	/**
	 * Ids of the rows seeded for this test. put draws each one from the store, so they differ from
	 * one test to the next.
	 */
	private int teamId, boardId, listId, doneListId, cardId;

	/** Each test has its own two users (and so its own community, teams and categories). */
	private static int users;

	@Before
	public void seed() {
		st = server.store();
		// The counter only grows, so test n uses the new emails mate<n> and cards<n>, and login
		// registers them. The first test gets mate1 and cards1.
		int n = ++users;
		mate = login("mate" + n + "@example.com", "secret1");
		// Order matters: the second login overwrites the stored login and password, leaving the
		// app logged in as me.
		me = login("cards" + n + "@example.com", "secret1");
		// Puts mate into the members of me's latest community, so the member pickers have someone
		// besides me to list.
		st.communities.get(me.latestCommunityId).members.put(mate.userId, 1);
		// Each put returns the new row's id, and the later rows link to it: team, then team
		// members, board, lists and card.
		teamId = put("team", "teamId", obj("teamName", "研发组", "communityId", me.latestCommunityId, "privacy", 0));
		put("teammember", "id", obj("teamId", teamId, "userId", me.userId, "role", 9));
		put("teammember", "id", obj("teamId", teamId, "userId", mate.userId, "role", 3));
		boardId = put("board", "boardId", obj("boardTitle", "版本计划", "teamId", teamId));
		listId = put("tlist", "tlistId", obj("tlistTitle", "待办", "boardId", boardId, "archived", 0, "markComplete", 0));
		// markComplete 1 marks this as the done list. startWorkloadAndDoneFromTheCard expects a
		// ticked card to end up in it.
		doneListId = put("tlist", "tlistId", obj("tlistTitle", "完成", "boardId", boardId, "archived", 0,
				"markComplete", 1));
		// The card starts in the open list with a description, so the detail has both a title and
		// a content to show.
		JsonObject card = cardRow("写周报", listId, boardId);
		card.addProperty("cardContent", "本周进展");
		cardId = put("card", "cardId", card);
	}

	/** A card row as the teams helper's POST /card makes it, of the user. */
	private JsonObject cardRow(String title, int list, int board) {
		// A board of 0 makes a bench row with teamId 0 and cardType 1. A real board gets the
		// seeded team and cardType 0. Example: benchTask calls cardRow(title, category, 0) and
		// gets teamId 0, cardType 1, and the category id in tlistId.
		JsonObject c = obj("cardTitle", title, "cardContent", "", "tlistId", list, "boardId", board, "teamId",
				board == 0 ? 0 : teamId, "communityId", me.latestCommunityId, "cardType", board == 0 ? 1 : 0, "labelIndex", -1,
				"workload", 0.0, "subscribe", "false", "createUser", me.userId, "createUserName", me.nickName, "pos", 0);
		// These counters and times all start at 0 so that each field is present when the row is
		// read. Tests then overwrite the times they need.
		for (String f : new String[] { "checked", "archived", "planTime", "dueTime", "startTime", "finishTime", "itemTotal",
				"itemCompleted", "commentCount", "attachCount", "noteCount" }) {
			c.addProperty(f, 0);
		}
		// me is the card's only assignee unless a test replaces userList.
		c.add("userList", ids(me.userId));
		return c;
	}

	/**
	 * Answers to requests a test left running (a screen reloads after a result) are delivered before the next
	 * test starts, not into it: the main looper runs until nothing has come for 100 ms.
	 */
	@After
	public void settle() {
		// Drains the main looper until it has stayed idle for a full 100 ms. Whenever work is
		// pending, it runs and the quiet clock restarts. Tests also call this in the middle, to
		// let a screen's loads finish before acting on it.
		Looper main = Looper.getMainLooper();
		// Example: if a post arrives 60 ms into the wait, it runs, and the loop then needs another
		// 100 ms without work before it ends.
		for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 100;) {
			if (!shadowOf(main).isIdle()) {
				shadowOf(main).idle();
				quietSince = System.currentTimeMillis();
			}
			// The short sleeps give the server and background threads time to post their answers
			// between checks.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early. Anything still pending is left on the looper.
				return;
			}
		}
	}

	/**
	 * Builds a JSON row from alternating keys and values. Numbers stay numeric, and anything else
	 * is stored as its String.valueOf text, so true becomes "true" and null becomes "null".
	 */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
			else o.addProperty((String) kv[i], String.valueOf(v));
		}
		return o;
	}

	/**
	 * Stores the row in the named table under a fresh store id and writes that id into idField.
	 * createTime and updateTime are set to now unless the row already has them. Returns the id.
	 */
	private int put(String table, String idField, JsonObject row) {
		int id = st.newId();
		row.addProperty(idField, id);
		if (!row.has("createTime")) row.addProperty("createTime", System.currentTimeMillis());
		if (!row.has("updateTime")) row.addProperty("updateTime", System.currentTimeMillis());
		st.table(table).put(id, row);
		return id;
	}

	/**
	 * The card row as the store now holds it. Waits read its fields repeatedly, and some tests add
	 * properties to it before opening the card.
	 */
	private JsonObject card() {
		return st.table("card").get(cardId);
	}

	/**
	 * Opens the detail on the seeded card. The requestCode goes along as an extra, the way
	 * startedCard checks the real openers pass it.
	 */
	private TaskCardDetailAct openCard(int requestCode) {
		return open(TaskCardDetailAct.class, new Intent().putExtra("cardId", cardId).putExtra("requestCode", requestCode));
	}

	// ---- the task tab ----

	/** A task of the bench (no board), in the user's first category, planned and due today. */
	private int benchTask(String title) {
		// Takes the user's first category. When the user has none, it makes one named 默认分类, which
		// the bench board is expected to show.
		int category = st.rows("category", "userId", me.userId).isEmpty() ? put("category", "categoryId",
				obj("categoryName", "默认分类", "userId", me.userId)) : st.rows("category", "userId", me.userId).get(0)
				.get("categoryId").getAsInt();
		// The task is planned one hour before now and due one hour after.
		long today = Calendar.getInstance().getTimeInMillis();
		// A bench row, with the category id passed in the list id's place and also stored as
		// categoryId.
		JsonObject t = cardRow(title, category, 0);
		t.addProperty("categoryId", category);
		t.addProperty("planTime", today - 3600000);
		t.addProperty("dueTime", today + 3600000);
		t.addProperty("labelIndex", 0);
		return put("card", "cardId", t);
	}

	/** The host's part of StartActivity: the screen sizes the calendar cells use. */
	private static void deviceSizes() {
		// Sets fixed screen sizes so the calendar can lay out its cells without StartActivity
		// running. All three maxEventCount fields get 3.
		Device.width = 1080;
		Device.height = 1800;
		Device.maxEventCount4 = Device.maxEventCount5 =
				Device.maxEventCount6 = 3;
	}

	/**
	 * The bench's embedded screens are registered in its LocalActivityManager under their simple
	 * class names. The result is null until that screen has been created.
	 */
	private static Activity child(BenchViewPagerAct bench, Class<?> cls) {
		return bench.getLocalActivityManager().getActivity(cls.getSimpleName());
	}

	/**
	 * A depth-first search for the first view whose tag text contains tagText. Unlike find, it
	 * does not skip invisible views. The calendar's day cells are located this way.
	 */
	private static View withTag(View v, String tagText) {
		if (v.getTag() != null && v.getTag().toString().contains(tagText)) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withTag(((ViewGroup) v).getChildAt(i), tagText);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * One bench shows the same tasks three ways: as a calendar, a list and a board. The view-mode
	 * popup switches between them.
	 */
	@Test
	public void taskTabShowsMyTasksAsCalendarListAndBoard() {
		// The sizes must be set before the bench builds its calendar child.
		deviceSizes();
		benchTask("买咖啡豆");
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		assertShows(bench, "买咖啡豆"); // calendar (the default view): today's cell
		// text1 opens the view-mode popup, and its list item switches the bench to the list child.
		bench.findViewById(R.id.text1).performClick();
		clickPopup(R.id.list_mode_tex);
		assertShows(bench, "我的任务-列表");
		assertShows(bench, "写周报");
		bench.findViewById(R.id.text1).performClick();
		clickPopup(R.id.board_mode_tex);
		assertShows(bench, "我的任务-看板");
		// The board child fills its columns after loading, so the category column and both tasks
		// are awaited together.
		Activity board = child(bench, BenchTaskBoardView.class);
		assertTrue(waitFor(() -> texts(board).containsAll(Arrays.asList("默认分类", "写周报", "买咖啡豆"))));
	}

	@Test
	public void createATaskInAChosenCategory() {
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		Activity cal = child(bench, BenchTaskCalView.class);
		cal.findViewById(R.id.add_task_btn).performClick();
		assertShows(cal, "默认分类");
		cal.findViewById(R.id.category_choose_field).performClick();
		// The category picker is started for a result through the bench, the calendar child's
		// host, so the intent is read from the bench's shadow.
		Intent pick = shadowOf(bench).getNextStartedActivityForResult().intent;
		CategoryAct categories = open(CategoryAct.class, pick);
		EditText name = categories.findViewById(R.id.add_category_text);
		name.setText("家务");
		// The keyboard's done action is what adds the typed category.
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertShows(categories, "家务");
		// Read before picking, so its id can be compared with the new task's categoryId at the
		// end.
		JsonObject created = st.rows("category", "categoryName", "家务").get(0);
		clickText(categories, "家务");
		assertEquals(1034, shadowOf(categories).getResultCode());
		// The picker's result is handed to the bench with the same code the picker set. After
		// that, the calendar's form shows the chosen category.
		shadowOf(bench).receiveResult(pick, 1034, shadowOf(categories).getResultIntent());
		assertShows(cal, "家务");
		((EditText) cal.findViewById(R.id.task_name_field)).setText("擦窗户");
		cal.findViewById(R.id.create_task_confirm).performClick();
		// The task counts as created only once both its card and a checklist row for that card are
		// stored.
		assertTrue(waitFor(() -> !st.rows("card", "cardTitle", "擦窗户").isEmpty()
				&& !st.rows("checklist", "cardId", st.rows("card", "cardTitle", "擦窗户").get(0).get("cardId")).isEmpty()));
		assertEquals(created.get("categoryId"), st.rows("card", "cardTitle", "擦窗户").get(0).get("categoryId"));
	}

	@Test
	public void aTaskWithoutANameGivesTheAppsMessage() {
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		Activity cal = child(bench, BenchTaskCalView.class);
		cal.findViewById(R.id.add_task_btn).performClick();
		cal.findViewById(R.id.create_task_confirm).performClick();
		// The toast is read right after the click, with no looper run in between.
		assertEquals("请输入任务名称！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDayOfTheCalendarListsItsTasks() {
		deviceSizes();
		int task = benchTask("买咖啡豆");
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		Activity cal = child(bench, BenchTaskCalView.class);
		assertShows(cal, "买咖啡豆");
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so month index 2 and day 2 give "y-2-2]". The closing
		// bracket makes the match stop at the day number, so day 2 cannot also match day 21's tag.
		String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-"
				+ now.get(Calendar.DATE) + "]";
		// Clicking today's cell starts the day's task list, which nextStarted then picks up.
		withTag(cal.getWindow().getDecorView(), today).performClick();
		DayEventTaskAct day = open(DayEventTaskAct.class, nextStarted());
		assertShows(day, "买咖啡豆");
		clickText(day, "买咖啡豆");
		Intent detail = nextStarted();
		// The day list opens the detail with the bench task's own id.
		assertEquals(task, detail.getIntExtra("cardId", 0));
		assertShows(open(TaskCardDetailAct.class, detail), "买咖啡豆");
	}

	@Test
	public void myTeamsOpenATeamsBoards() {
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		// text3 switches the bench to its teams child.
		bench.findViewById(R.id.text3).performClick();
		Activity teams = child(bench, BenchTeam.class);
		assertShows(teams, "研发组");
		clickText(teams, "研发组");
		Intent boards = nextStarted();
		assertEquals(TeamBoardsAct.class.getName(), boards.getComponent().getClassName());
		// The team travels as a serializable extra and is checked by id only.
		assertEquals(teamId, ((Team) boards.getSerializableExtra("team")).getTeamId().intValue());
	}

	// ---- the card ----

	private int checklist(int card, String title, String... items) {
		// Stores one checklist under the card and one open item per name, in the given order. The
		// detail shows these as "title done/total" and lists each open item with ○.
		int ck = put("checklist", "checkId", obj("cardId", card, "boardId", boardId, "checkTitle", title, "deleted", 0));
		for (String item : items) {
			put("checkitem", "itemId", obj("checkId", ck, "cardId", card, "itemName", item, "completed", 0, "deleted", 0,
					"userId", 0, "workload", 0));
		}
		return ck;
	}

	private int note(String title) {
		// A note of the seeded team, created by me, with deleted and locked set to 0 and a short
		// rich-text body.
		return put("note", "noteId", obj("title", title, "teamId", teamId, "type", 0, "deleted", 0, "content", "<p>正文</p>",
				"creatorId", me.userId, "locked", 0));
	}

	/**
	 * Puts an attachment straight into the store's resources, tied to the card by otype "card" and
	 * oid, the card id as text. cardUploads counts resources by the same fields.
	 */
	private int upload(int card, String name, byte[] data) {
		Store.Resource res = new Store.Resource();
		res.resourceId = st.newId();
		res.userId = me.userId;
		res.oid = String.valueOf(card);
		res.otype = "card";
		res.name = name;
		res.data = data;
		res.mimeType = "audio/mpeg";
		res.key = "res-" + res.resourceId;
		st.resources.put(res.resourceId, res);
		return res.resourceId;
	}

	@Test
	public void theCardShowsItsTitleTimesPeopleChecklistsAttachmentsNotesAndFeed() {
		// These fields are added to the stored row before the detail opens, so its first load
		// already carries them.
		JsonObject c = card();
		c.addProperty("dueTime", 1767225600000L); // 2026-01-01 00:00 +08
		c.addProperty("planTime", 1766620800000L);
		c.add("userList", ids(me.userId, mate.userId));
		c.add("subscribers", ids(mate.userId));
		c.add("noteIds", ids(note("需求说明")));
		checklist(cardId, "子任务", "列提纲", "写初稿");
		upload(cardId, "会议录音.mp3", new byte[] { 1, 2, 3 });
		put("comment", "commentId", obj("cardId", cardId, "userId", mate.userId, "username", mate.nickName, "content",
				"记得附上数据", "createTime", 1766700000000L));
		TaskCardDetailAct detail = openCard(1031);
		// Expected texts: the title, the description, the "board > list" path, the due time in
		// DateUtils' format, the assignees joined by 、, the follower, the checklist at 0/2 with
		// its two open items, the attachment, the linked note, and 1.
		for (String text : new String[] { "写周报", "本周进展", "版本计划 > 待办", DateUtils
				.parseTimeToStr(1767225600000L), me.nickName + "、" + mate.nickName, mate.nickName, "子任务 0/2",
				"○ 列提纲", "○ 写初稿", "会议录音.mp3", "需求说明", "1" }) {
			assertShows(detail, text);
		}
		// The comment sits in the feed list, whose rows may be off screen, so assertFeedShows
		// checks it through the adapter.
		assertFeedShows(detail, "记得附上数据");
	}

	/** Turns the wheels of a date picker (WheelMain) to the moment. */
	private static void wheel(View picker, int year, int month, int day, int hour, int minute) {
		// Wheel items are indices. The year wheel starts at 1990, months and days start at 1, and
		// hours and minutes start at 0. Example: wheel(v, 2030, 3, 15, 18, 30) sets items 40, 2,
		// 14, 18 and 30.
		int[] ids = { R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min };
		int[] items = { year - 1990, month - 1, day - 1, hour, minute };
		for (int i = 0; i < ids.length; i++) {
			((WheelView) picker.findViewById(ids[i])).setCurrentItem(items[i]);
		}
	}

	private static long time(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the result can equal a time the app
		// stored at minute precision. The month argument is 1-based and is shifted for Calendar.
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	private TaskCardDetailAct openedCard() {
		TaskCardDetailAct detail = openCard(1031);
		// Waits for the title, so the card's load has landed before a test acts on the screen.
		assertShows(detail, "写周报");
		return detail;
	}

	private static void menu(TaskCardDetailAct detail, int item) {
		// Opens the detail's operations popup. clickPopup then taps the item in the latest popup
		// window.
		detail.findViewById(R.id.task_operation_btn).performClick();
		clickPopup(item);
	}

	@Test
	public void titleAndDescriptionAreSavedOnLeavingAndTheBoardGetsTheCard() {
		TaskCardDetailAct detail = openedCard();
		((EditText) detail.findViewById(R.id.task_name_edit)).setText("写月报");
		((EditText) detail.findViewById(R.id.task_detail_edit)).setText("本月进展");
		// Ticking the card moves it to the board's complete list. The title typed before the tick
		// must still be there after that reload.
		detail.findViewById(R.id.checkbox_unfinished_img).performClick();
		assertShows(detail, "版本计划 > 完成");
		assertEquals("写月报", ((EditText) detail.findViewById(R.id.task_name_edit)).getText().toString());
		// Leaving the screen is what saves, so the wait covers both stored fields and the screen
		// finishing.
		detail.findViewById(R.id.back_lin).performClick();
		assertTrue(waitFor(() -> "写月报".equals(card().get("cardTitle").getAsString())
				&& "本月进展".equals(card().get("cardContent").getAsString()) && detail.isFinishing()));
		assertEquals(1029, shadowOf(detail).getResultCode());
		// The result carries the changed card as a serializable Task extra.
		assertEquals("写月报", ((Task) shadowOf(detail).getResultIntent()
				.getSerializableExtra("Task")).getCardTitle());
	}

	@Test
	public void moveTheCardToAnotherBoardAndList() {
		// A second board of the same team with one list. The move pickers then show 2 boards, and
		// 1 list once that board is chosen.
		int other = put("board", "boardId", obj("boardTitle", "市场活动", "teamId", teamId));
		int list = put("tlist", "tlistId", obj("tlistTitle", "筹备", "boardId", other, "archived", 0, "markComplete", 0));
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.board_and_tlists_layout).performClick();
		SettingTBTAct move = follow(SettingTBTAct.class);
		Spinner teams = move.findViewById(R.id.teams_spinner), boards = move.findViewById(R.id.boards_spinner),
				lists = move.findViewById(R.id.tlists_spinner);
		// One team, the card's team's two boards, and the two lists of the card's current board.
		assertTrue(waitFor(() -> teams.getCount() == 1 && boards.getCount() == 2 && lists.getCount() == 2));
		settle(); // the pickers have loaded what the card's team and board hold
		// Choosing the board at position 1 must reload the list picker with the new board's single
		// list, 筹备.
		boards.setSelection(1);
		assertTrue(waitFor(() -> lists.getCount() == 1 && "筹备".equals(lists.getItemAtPosition(0))));
		settle();
		move.findViewById(R.id.save_done_btn).performClick();
		assertTrue(waitFor(() -> card().get("tlistId").getAsInt() == list && card().get("boardId").getAsInt() == other));
		// back waits for the move screen to finish and delivers its result, after which the detail
		// shows the new path.
		back(detail, move);
		assertShows(detail, "市场活动 > 筹备");
	}

	@Test
	public void assignAMemberWhoIsNotified() {
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.member_setting_btn).performClick();
		SettingTaskMemberAct members = follow(SettingTaskMemberAct.class);
		assertShows(members, mate.nickName);
		// No back tap follows: back below waits until the picker finishes on its own after the
		// pick.
		clickText(members, mate.nickName);
		back(detail, members);
		assertShows(detail, me.nickName + "、" + mate.nickName);
		JsonObject note = notificationFor(mate.userId);
		assertEquals(3, note.get("actionType").getAsInt());
		assertEquals(cardId, note.get("objectId").getAsInt());
	}

	/** The notification the server made for the user (it may still be answering the request that made it). */
	private JsonObject notificationFor(int userId) {
		// Copies the list on each try, since the server may still be adding to it. The last entry
		// for the user wins.
		JsonObject[] found = new JsonObject[1];
		assertTrue("no notification for " + userId, waitFor(() -> {
			for (JsonObject n : new ArrayList<JsonObject>(st.notifications)) {
				if (n.get("userId").getAsInt() == userId) found[0] = n;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	@Test
	public void followers() {
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.trace_member_setting_btn).performClick();
		SettingTraceMemberAct followers = follow(SettingTraceMemberAct.class);
		assertShows(followers, mate.nickName);
		clickText(followers, mate.nickName);
		// Picking a follower is stored at once, before the screen is left.
		assertTrue(waitFor(() -> card().has("subscribers") && card().get("subscribers").toString().contains(String.valueOf(mate.userId))));
		// Unlike the member picker, this screen is left through its back button.
		followers.findViewById(R.id.back_lin).performClick();
		back(detail, followers);
		assertShows(detail, mate.nickName);
	}

	@Test
	public void dueStartAndReminderTimes() {
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.clock_setting_btn).performClick();
		SettingTaskTimeAct due = follow(SettingTaskTimeAct.class);
		wheel(due.getWindow().getDecorView(), 2030, 3, 15, 18, 30);
		due.findViewById(R.id.buttonsure).performClick();
		// The due time must reach the store before the result goes back to the detail, which shows
		// it as MM月dd日 HH:mm.
		assertTrue(waitFor(() -> card().get("dueTime").getAsLong() == time(2030, 3, 15, 18, 30)));
		back(detail, due);
		assertShows(detail, "03月15日 18:30");
		detail.findViewById(R.id.clock_start_setting_btn).performClick();
		SettingPullTimeAct start = follow(SettingPullTimeAct.class);
		wheel(start.getWindow().getDecorView(), 2030, 3, 1, 9, 0);
		start.findViewById(R.id.buttonsure).performClick();
		// Confirm and then the back button; back then waits for the screen to close.
		start.findViewById(R.id.back_btn).performClick();
		back(detail, start);
		// Here the stored planTime is awaited after the result is delivered, unlike the due time
		// above.
		assertTrue(waitFor(() -> card().get("planTime").getAsLong() == time(2030, 3, 1, 9, 0)));
		assertShows(detail, "03月01日 09:00");
		detail.findViewById(R.id.remind_clock_setting_btn).performClick();
		SettingRemindTimeAct remind = follow(SettingRemindTimeAct.class);
		wheel(remind.getWindow().getDecorView(), 2030, 3, 15, 17, 0);
		remind.findViewById(R.id.buttonsure).performClick();
		back(detail, remind);
		// alarmTime does not exist until a reminder is saved, so has() guards the read.
		assertTrue(waitFor(() -> card().has("alarmTime")
				&& card().get("alarmTime").getAsLong() == time(2030, 3, 15, 17, 0)));
		assertShows(detail, "03月15日 17:00");
	}

	@Test
	public void subscribeUnsubscribeAndClose() {
		TaskCardDetailAct detail = openedCard();
		menu(detail, R.id.subscribe_card_tex);
		// Subscribing adds me's id to subscribers and shows the subscribed icon. Unsubscribing
		// removes the id again.
		assertTrue(waitFor(() -> card().has("subscribers") && card().get("subscribers").toString().contains(String.valueOf(me.userId))));
		assertTrue(waitFor(() -> detail.findViewById(R.id.task_subscribe_img).getVisibility() == View.VISIBLE));
		menu(detail, R.id.unsubscribe_card_tex);
		assertTrue(waitFor(() -> !card().get("subscribers").toString().contains(String.valueOf(me.userId))));
		menu(detail, R.id.close_card_tex);
		// Closing goes through a confirm dialog. Only after that is the card archived and the
		// screen finished.
		confirmDialog();
		assertTrue(waitFor(() -> card().get("archived").getAsInt() == 1 && detail.isFinishing()));
		assertEquals(1006, shadowOf(detail).getResultCode());
	}

	private JsonObject row(String table, String field, Object value) {
		// The first matching row, or null when there is none yet, so waits can test for the row's
		// arrival.
		List<JsonObject> rows = st.rows(table, field, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Test
	public void checklistsAndTheirItems() {
		TaskCardDetailAct detail = openedCard();
		// The checklist percentage opens the checklist screen.
		detail.findViewById(R.id.tdl_percent_tex).performClick();
		SettingTaskCKListAct lists = follow(SettingTaskCKListAct.class);
		lists.findViewById(R.id.add_tdl_btn).performClick();
		// Adding a checklist both stores one and shows the item input, and both are awaited before
		// typing.
		assertTrue(waitFor(() -> row("checklist", "cardId", cardId) != null
				&& lists.findViewById(R.id.tdl_item_add_edit) != null));
		EditText add = lists.findViewById(R.id.tdl_item_add_edit);
		add.setText("收集数据");
		add.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The new item's open tick appears once the item is stored. Tapping the tick marks it
		// completed.
		assertTrue(waitFor(() -> lists.findViewById(R.id.tdl_unfinished_img) != null));
		lists.findViewById(R.id.tdl_unfinished_img).performClick();
		assertTrue(waitFor(() -> row("checkitem", "itemName", "收集数据") != null
				&& row("checkitem", "itemName", "收集数据").get("completed").getAsInt() == 1));
		lists.findViewById(R.id.back_lin).performClick();
		back(detail, lists);
		// The detail counts the item as done (1/1) and shows it with ✓.
		assertShows(detail, "子任务 1/1");
		assertShows(detail, "✓ 收集数据");
	}

	@Test
	public void aSubTasksNameDueTimeAssigneeWorkloadAndDone() {
		checklist(cardId, "子任务", "列提纲");
		TaskCardDetailAct detail = openedCard();
		// Tapping an open item's text opens the sub-task screen on that item.
		clickText(detail, "○ 列提纲");
		SubMissionAct item = follow(SubMissionAct.class);
		EditText name = item.findViewById(R.id.mission_title_edit);
		assertTrue(waitFor(() -> "列提纲".equals(name.getText().toString())));
		name.setText("列详细提纲");
		((EditText) item.findViewById(R.id.workload_edit)).setText(".");
		item.findViewById(R.id.submission_commit_btn).performClick();
		assertTrue(!item.isFinishing());
		((EditText) item.findViewById(R.id.workload_edit)).setText("2.5");
		((CheckBox) item.findViewById(R.id.title_text)).setChecked(true);
		item.findViewById(R.id.schedule_view).performClick();
		// The due-time picker here is a dialog, not a screen. Its confirm button is reached as a
		// public field.
		DateWheelDialog dueDialog = (DateWheelDialog) ShadowDialog.getLatestDialog();
		wheel(dueDialog.getWindow().getDecorView(), 2030, 4, 2, 10, 0);
		dueDialog.buttonsure.performClick();
		// The chosen time is written back into the schedule view.
		assertTrue(waitFor(() -> ((TextView) item.findViewById(R.id.schedule_view)).length() > 0));
		item.findViewById(R.id.task_assignment_field).performClick();
		SettingSubMissionMemberAct who = follow(SettingSubMissionMemberAct.class);
		assertShows(who, mate.nickName);
		clickText(who, mate.nickName);
		who.findViewById(R.id.back_lin).performClick();
		back(item, who);
		item.findViewById(R.id.submission_commit_btn).performClick();
		// The card has only this one checklist, so row finds its item.
		JsonObject it = row("checkitem", "checkId", row("checklist", "cardId", cardId).get("checkId"));
		// All five changes must be stored together: the new name, workload 2.5, mate as assignee,
		// completed, and the dialog's due time.
		assertTrue(waitFor(() -> it.get("itemName").getAsString().equals("列详细提纲") && it.get("workload").getAsDouble() == 2.5
				&& it.get("userId").getAsInt() == mate.userId && it.get("completed").getAsInt() == 1
				&& it.has("dueTime") && it.get("dueTime").getAsLong() == time(2030, 4, 2, 10, 0)));
		back(detail, item);
		assertShows(detail, "✓ 列详细提纲");
	}

	@Test
	public void aSubTaskTurnsIntoATaskOrIsDeleted() {
		checklist(cardId, "子任务", "订会议室", "打印材料");
		TaskCardDetailAct detail = openedCard();
		clickText(detail, "○ 订会议室");
		SubMissionAct first = follow(SubMissionAct.class);
		assertTrue(waitFor(() -> "订会议室".equals(((EditText) first.findViewById(R.id.mission_title_edit)).getText().toString())));
		// Turning the item into a task makes a card with that title in the seeded open list.
		first.findViewById(R.id.turn_to_mission_btn).performClick();
		assertTrue(waitFor(() -> row("card", "cardTitle", "订会议室") != null
				&& row("card", "cardTitle", "订会议室").get("tlistId").getAsInt() == listId));
		back(detail, first);
		// The two ways of leaving finish with different codes: 1025 here and 1024 after a delete.
		assertEquals(1025, shadowOf(first).getResultCode());
		assertTrue(waitFor(() -> !texts(detail).contains("○ 订会议室")));
		clickText(detail, "○ 打印材料");
		SubMissionAct second = follow(SubMissionAct.class);
		assertTrue(waitFor(() -> "打印材料".equals(((EditText) second.findViewById(R.id.mission_title_edit)).getText().toString())));
		second.findViewById(R.id.delete_submission_btn).performClick();
		confirmDialog();
		// Deleting marks the item with deleted 1. The row itself stays, so row still finds it.
		assertTrue(waitFor(() -> row("checkitem", "itemName", "打印材料").get("deleted").getAsInt() == 1));
		back(detail, second);
		assertEquals(1024, shadowOf(second).getResultCode());
		// Neither item is counted any more: one became a task and the other is deleted.
		assertShows(detail, "子任务 0/0");
	}

	@Test
	public void relatedCards() {
		// A second card on the same list, to relate to the seeded one.
		int other = put("card", "cardId", cardRow("准备数据", listId, boardId));
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.relative_mission_btn).performClick();
		RelativeMissionAct related = follow(RelativeMissionAct.class);
		assertShows(related, "准备数据");
		// In this mode, picking a card stores the seeded card's id as the picked card's only
		// parent.
		related.findViewById(R.id.son_relation_btn).performClick();
		clickText(related, "准备数据");
		assertTrue(waitFor(() -> st.table("card").get(other).has("parentIds")
				&& st.table("card").get(other).get("parentIds").toString().equals("[" + cardId + "]")));
		assertShows(related, "子任务");
		related.findViewById(R.id.relative_mission_back_lin).performClick();
		back(detail, related);
		assertEquals(1026, shadowOf(related).getResultCode());
	}

	@Test
	public void rateADoneCard() {
		// Set before opening so the loaded card is already checked when the rating button is
		// tapped.
		card().addProperty("checked", 1);
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.task_new_eva_button).performClick();
		EvaluationAct rate = follow(EvaluationAct.class);
		// The fourth star gives the score 4, which the detail shows as 评分：4.0.
		rate.findViewById(R.id.eva_grade_star_4).performClick();
		((EditText) rate.findViewById(R.id.eva_comment)).setText("按时完成，质量很好");
		rate.findViewById(R.id.eva_done_btn).performClick();
		assertTrue(waitFor(() -> card().has("eva") && card().getAsJsonObject("eva").get("score").getAsInt() == 4));
		back(detail, rate);
		assertShows(detail, "评分：4.0");
		assertShows(detail, "按时完成，质量很好");
	}

	@Test
	public void labelColour() {
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.card_color_layout).performClick();
		LinkCardColorListAct labels = follow(LinkCardColorListAct.class);
		assertShows(labels, "红色");
		clickText(labels, "红色");
		// The label 红色 is stored as labelIndex 3 and is shown by name on the detail.
		assertTrue(waitFor(() -> card().get("labelIndex").getAsInt() == 3));
		back(detail, labels);
		assertShows(detail, "红色");
	}

	@Test
	public void linkANoteOfTheTeam() {
		note("上线方案");
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.set_card_linknote_btn).performClick();
		LinkNoteListAct linked = follow(LinkNoteListAct.class);
		settle(); // its list (none yet) has come
		linked.findViewById(R.id.add_card_note_btn).performClick();
		LinkNoteAddListAct teamNotes = follow(LinkNoteAddListAct.class);
		assertShows(teamNotes, "上线方案");
		clickText(teamNotes, "上线方案");
		// Linking adds the note's id to the card's noteIds.
		assertTrue(waitFor(() -> card().has("noteIds") && card().get("noteIds").getAsJsonArray().size() == 1));
		teamNotes.findViewById(R.id.back_lin).performClick();
		// Results go back one level at a time: from the team notes to the linked list, then from
		// the list to the detail.
		back(linked, teamNotes);
		assertShows(linked, "上线方案");
		linked.findViewById(R.id.back_lin).performClick();
		back(detail, linked);
		assertShows(detail, "上线方案");
	}

	/** A small JPEG, as a camera or the gallery leaves one. */
	private static String photo(String path) throws Exception {
		// An 8x8 JPEG written through ImageIO. TYPE_INT_RGB starts all black. Parent folders are
		// made first so the write has somewhere to go.
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		new File(path).getParentFile().mkdirs();
		ImageIO.write(img, "jpg", new File(path));
		return path;
	}

	/**
	 * Counts the resources stored for this card whose names end with the suffix. otype is compared
	 * ignoring case.
	 */
	private int cardUploads(String suffix) {
		int n = 0;
		for (Store.Resource r : st.resources.values()) {
			if ("card".equalsIgnoreCase(r.otype) && r.oid.equals(String.valueOf(cardId)) && r.name.endsWith(suffix)) n++;
		}
		return n;
	}

	@Test
	public void attachAPhotoAPictureAndARecordingAndPlayIt() throws Exception {
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.set_card_attach_btn).performClick();
		LinkAttachListAct attach = follow(LinkAttachListAct.class);
		attach.findViewById(R.id.oper_card_attach_btn).performClick();
		clickPopup(R.id.photographTex);
		// No camera runs: the photo is written to temp.jpg on external storage, and the result
		// comes back as RESULT_OK with no data.
		Intent camera = shadowOf(attach).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo(Environment.getExternalStorageDirectory() + "/temp.jpg");
		shadowOf(attach).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(waitFor(() -> cardUploads(".jpg") == 1));
		attach.findViewById(R.id.oper_card_attach_btn).performClick();
		clickPopup(R.id.fromPhotoTex);
		Intent album = shadowOf(attach).getNextStartedActivityForResult().intent;
		// The picked uri resolves through Gallery, registered under the media authority, which
		// answers the DATA column with this file's path.
		Gallery.path = photo(RuntimeEnvironment.getApplication().getCacheDir() + "/picked.jpg");
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(attach).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertTrue(waitFor(() -> cardUploads(".jpg") == 2));
		attach.findViewById(R.id.oper_card_attach_btn).performClick();
		clickPopup(R.id.recordingTex);
		RecorderAtc recorder = open(RecorderAtc.class, shadowOf(attach).getNextStartedActivityForResult().intent);
		// 300 ms of real time pass between opening the recorder and stopping it.
		Thread.sleep(300);
		recorder.findViewById(R.id.StopButton).performClick();
		back(attach, recorder);
		assertTrue(waitFor(() -> cardUploads(".mp3") == 1));
		ListView list = attach.findViewById(R.id.all_link_attach_listview);
		assertTrue(waitFor(() -> list.getCount() == 3));
		int voice = 0;
		// Finds the recording's row. The last .mp3 row wins, and cardUploads has already shown
		// there is just one.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Attachment) list.getItemAtPosition(i)).getName().endsWith(".mp3")) voice = i;
		}
		String name = ((Attachment) list.getItemAtPosition(voice)).getName();
		int rid = 0;
		for (Store.Resource r : st.resources.values()) {
			if (r.name.equals(name)) rid = r.resourceId;
		}
		// Playback source: the card's attachment folder, then resourceId-name. The shadow player
		// is told this source lasts 65000 ms, which the dialog shows as 01:05.
		String local = Utils.generateAttachmentPathFolder(cardId) + "/" + rid + "-" + name;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local),
				new ShadowMediaPlayer.MediaInfo(65000, 0));
		// A fresh row view from the adapter is clicked, since the row may not be laid out.
		list.performItemClick(list.getAdapter().getView(voice, null, list), voice, voice);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof Mp3PlayerDailog));
		Mp3PlayerDailog player = (Mp3PlayerDailog) ShadowDialog.getLatestDialog();
		assertEquals("01:05", player.endTimeTv.getText().toString());
		assertTrue(new File(local).length() > 0);
		attach.findViewById(R.id.back_lin).performClick();
		back(detail, attach);
		assertShows(detail, name);
	}

	@Test
	public void commentOnTheCardNotifiesItsPeople() {
		// mate is made an assignee, so a comment by me notifies mate.
		card().add("userList", ids(me.userId, mate.userId));
		put("comment", "commentId", obj("cardId", cardId, "userId", mate.userId, "username", mate.nickName, "content", "先看数据"));
		TaskCardDetailAct detail = openedCard();
		assertFeedShows(detail, "先看数据");
		detail.findViewById(R.id.card_comment_tex).performClick();
		CommentAct comments = follow(CommentAct.class);
		assertShows(comments, "任务评论");
		((EditText) comments.findViewById(R.id.sendmsget)).setText("数据已更新");
		comments.findViewById(R.id.sendButton).performClick();
		assertTrue(waitFor(() -> row("comment", "content", "数据已更新") != null));
		assertEquals(cardId, row("comment", "content", "数据已更新").get("cardId").getAsInt());
		JsonObject note = notificationFor(mate.userId);
		assertEquals(7, note.get("actionType").getAsInt());
		assertEquals(3, note.get("objectType").getAsInt());
		assertTrue(note.get("detail").getAsString().contains("数据已更新"));
		comments.findViewById(R.id.back_lin).performClick();
		back(detail, comments);
		assertFeedShows(detail, "数据已更新");
	}

	/** The device calendar's part: one calendar; events and reminders inserted are kept. */
	public static class DeviceCalendar extends QueryProvider {
		/**
		 * Static, so inserts from earlier tests stay here until a test clears the list.
		 */
		static final List<ContentValues> events = new ArrayList<ContentValues>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args,
				String order) {
			// Every query answers one row with _id 1, so the app finds exactly one calendar.
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { 1 });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only inserts under /events are kept. Any other insert still gets back a uri,
			// numbered by the current event count.
			if (uri.getPath().startsWith("/events")) events.add(values);
			return Uri.withAppendedPath(uri, String.valueOf(events.size()));
		}
	}

	@Test
	public void copyTheCardIntoTheDeviceCalendar() {
		// Registering under com.android.calendar sends the app's calendar queries and inserts to
		// DeviceCalendar.
		Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
		// Cleared after registering, so the list holds only this test's events.
		DeviceCalendar.events.clear();
		card().addProperty("dueTime", time(2030, 5, 20, 14, 0));
		checklist(cardId, "子任务", "列提纲");
		TaskCardDetailAct detail = openedCard();
		menu(detail, R.id.sync_to_calendar_tex);
		SyncCalendarAct sync = follow(SyncCalendarAct.class);
		assertShows(sync, "05月20日 14:00");
		sync.findViewById(R.id.sync_to_calendar_btn).performClick();
		assertEquals("同步到日历成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DeviceCalendar.events.size());
		ContentValues event = DeviceCalendar.events.get(0);
		assertEquals("写周报", event.getAsString("title"));
		assertEquals(time(2030, 5, 20, 14, 0) / 1000, event.getAsLong("dtstart") / 1000);
		// Compared in whole seconds. The event runs from the due time to one hour after it: 14:00
		// to 15:00.
		assertEquals(time(2030, 5, 20, 15, 0) / 1000, event.getAsLong("dtend") / 1000);
		// The description lists the card's checklist items.
		assertTrue(event.getAsString("description").contains("子任务：列提纲;"));
	}

	@Test
	public void theCalendarCopyChecksItsTimes() {
		Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
		TaskCardDetailAct detail = openedCard();
		menu(detail, R.id.sync_to_calendar_tex);
		SyncCalendarAct sync = follow(SyncCalendarAct.class);
		sync.findViewById(R.id.sync_to_calendar_btn).performClick();
		// The seeded card has no due time, so the first try is refused.
		assertEquals("请设置截止时间！", ShadowToast.getTextOfLatestToast());
		sync.findViewById(R.id.clock_setting_btn).performClick();
		SettingTaskTimeAct start = follow(SettingTaskTimeAct.class);
		wheel(start.getWindow().getDecorView(), 2030, 5, 20, 14, 0);
		start.findViewById(R.id.buttonsure).performClick();
		back(sync, start);
		sync.findViewById(R.id.clock_setting_end_btn).performClick();
		SettingTaskTimeAct end = follow(SettingTaskTimeAct.class);
		wheel(end.getWindow().getDecorView(), 2030, 5, 20, 9, 0);
		end.findViewById(R.id.buttonsure).performClick();
		back(sync, end);
		assertShows(sync, "05月20日 09:00");
		sync.findViewById(R.id.sync_to_calendar_btn).performClick();
		// An end of 09:00, before the 14:00 start, is refused when syncing.
		assertEquals("结束时间不能早于开始时间！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareTheCardToWeChat() {
		// lastReq is static, so it is cleared first; only this test's request can then set it.
		IWXAPI.lastReq = null;
		TaskCardDetailAct detail = openedCard();
		menu(detail, R.id.share_toweixin_tex);
		assertTrue(waitFor(() -> IWXAPI.lastReq != null));
		SendMessageToWX.Req req = IWXAPI.lastReq;
		assertEquals("写周报", req.message.title);
		// The shared page is the server's /share/card/ path for this card.
		assertEquals(server.url() + "/share/card/" + cardId,
				((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	@Test
	public void startWorkloadAndDoneFromTheCard() {
		TaskCardDetailAct detail = openedCard();
		menu(detail, R.id.task_start_tex);
		assertTrue(waitFor(() -> card().has("startTime") && card().get("startTime").getAsLong() > 0));
		// The start time is shown with the 开始于 prefix.
		assertTrue(waitFor(() -> texts(detail).stream().anyMatch(t -> t.startsWith("开始于 "))));
		menu(detail, R.id.setTaskWorkloadTex);
		AlertDialog workload = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(workload).getView()).setText("3.5");
		workload.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> card().get("workload").getAsDouble() == 3.5));
		assertShows(detail, "工作量：3.5");
		detail.findViewById(R.id.checkbox_unfinished_img).performClick();
		// Ticking the card checks it and moves it to the done list.
		assertTrue(waitFor(() -> card().get("checked").getAsInt() == 1 && card().get("tlistId").getAsInt() == doneListId));
		assertTrue(waitFor(() -> texts(detail).stream().anyMatch(t -> t.startsWith("完成于 "))));
	}

	/** What an opener started: the card detail for this card, with the opener's requestCode extra. */
	private Intent startedCard(int requestCode) {
		// Defaults to the seeded card's title.
		return startedCard(requestCode, "写周报");
	}

	private Intent startedCard(int requestCode, String title) {
		// Takes the newest started intent and checks that it opens the detail on this card with
		// this requestCode. A missing requestCode reads as -1, so it passes only when -1 is
		// expected.
		Intent i = nextStarted();
		assertEquals(TaskCardDetailAct.class.getName(), i.getComponent().getClassName());
		assertEquals(cardId, i.getIntExtra("cardId", 0));
		assertEquals(requestCode, i.getIntExtra("requestCode", -1));
		// Opening the detail is part of the check. The intent is returned so the caller can open
		// its own copy.
		assertShows(open(TaskCardDetailAct.class, i), title);
		return i;
	}

	@Test
	public void theCardOpensFromTheBenchListBoardAndItsComments() {
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		bench.findViewById(R.id.text1).performClick();
		clickPopup(R.id.list_mode_tex);
		Activity list = child(bench, BenchTaskAct.class);
		assertShows(list, "写周报");
		clickText(list, "写周报");
		// The bench list opens the card with 1030, the board with 1031, and the comment screen's
		// checkNote with -1.
		startedCard(1030);
		bench.findViewById(R.id.text1).performClick();
		clickPopup(R.id.board_mode_tex);
		Activity board = child(bench, BenchTaskBoardView.class);
		assertShows(board, "写周报");
		clickText(board, "写周报");
		startedCard(1031);
		CommentAct comments = open(CommentAct.class, new Intent().putExtra("cardId", cardId).putExtra("flag", 1));
		comments.findViewById(R.id.checkNote).performClick();
		startedCard(-1);
	}

	/** A row's down arrow moves its task to a group: the server sets the due time, the list shows it. */
	@Test
	public void aTaskMovesToSoonFromTheBenchList() {
		BenchViewPagerAct bench = open(BenchViewPagerAct.class, new Intent());
		bench.findViewById(R.id.text1).performClick();
		clickPopup(R.id.list_mode_tex);
		Activity list = child(bench, BenchTaskAct.class);
		assertShows(list, "写周报");
		// The list sits inside a PullToRefreshView. Its first child row holds the seeded card.
		ListView rows = ((PullToRefreshView) list.findViewById(R.id.card_list_refresh_view)).getListView();
		rows.getChildAt(0).findViewById(R.id.task_item_down_pop_lin).performClick();
		clickPopup(R.id.task_to_soon);
		// "Soon" means tomorrow at 23:59:59.000 local time, the moment the stored due time must
		// equal.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 23);
		tomorrow.set(Calendar.MINUTE, 59);
		tomorrow.set(Calendar.SECOND, 59);
		tomorrow.set(Calendar.MILLISECOND, 0);
		// The list shows only MM月dd日 plus 23:59.
		String due = new SimpleDateFormat("MM月dd日").format(tomorrow.getTime()) + " 23:59";
		assertTrue(waitFor(() -> card().get("dueTime").getAsLong() == tomorrow.getTimeInMillis()));
		assertToast("移动成功！");
		assertShows(list, due);
	}

	@Test
	public void theCardOpensFromTheTeamFeedAndANewTaskOpensToo() {
		// A team feed entry of type CARD pointing at the seeded card.
		put("teamfeed", "teamfeedId", obj("teamId", teamId, "type", "CARD", "objectId", cardId, "userName", me.nickName,
				"detail", "创建了任务"));
		Team team = new Team();
		team.setTeamId(teamId);
		team.setTeamName("研发组");
		SomeTeamAct feed = open(SomeTeamAct.class, new Intent().putExtra("team", team));
		assertShows(feed, "写周报");
		clickText(feed, "写周报");
		startedCard(1);
		TaskCreateAct create = open(TaskCreateAct.class, new Intent());
		((EditText) create.findViewById(R.id.task_card_title_tex)).setText("订机票");
		create.findViewById(R.id.task_create_done_btn).performClick();
		// Creating stores the card and finishes the create screen. The new card's detail is then
		// opened with requestCode 3.
		assertTrue(waitFor(() -> row("card", "cardTitle", "订机票") != null && create.isFinishing()));
		Intent opened = nextStarted();
		assertEquals(row("card", "cardTitle", "订机票").get("cardId").getAsInt(), opened.getIntExtra("cardId", 0));
		assertEquals(3, opened.getIntExtra("requestCode", 0));
		assertShows(open(TaskCardDetailAct.class, opened), "订机票");
	}

	// ---- the callers get the codes they wait for ----

	@Test
	public void aListOfCardsReloadsWhenTheCardChanged() {
		TList tList = new TList();
		tList.setTlistId(listId);
		tList.setBoardId(boardId);
		tList.setTlistTitle("待办");
		// The list screen gets a TList built by hand from the seeded ids.
		TlistTasksAct list = open(TlistTasksAct.class, new Intent().putExtra("tList", tList));
		assertShows(list, "写周报");
		clickText(list, "写周报");
		Intent opened = startedCard(1);
		TaskCardDetailAct detail = open(TaskCardDetailAct.class, opened);
		assertShows(detail, "写周报");
		((EditText) detail.findViewById(R.id.task_name_edit)).setText("写月报");
		detail.findViewById(R.id.back_lin).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		// Leaving with a changed title gives 1004 when the detail was opened from this list, and
		// 1029 when opened from the board.
		assertEquals(1004, shadowOf(detail).getResultCode());
		back(list, detail);
		assertShows(list, "写月报");
	}

	@Test
	public void theBoardRedrawsAChangedCardAndDropsAClosedOne() {
		// The board pager hosts its pages as child activities, and allChildren finds the column
		// view among them.
		ViewPagerActivity pager = open(ViewPagerActivity.class, new Intent().putExtra("boardId", boardId));
		assertShows(pager, "写周报");
		Activity board = null;
		for (Activity a : allChildren(pager)) {
			if (a instanceof BoardsAndTlistsAct) board = a;
		}
		final Activity columns = board;
		clickText(columns, "写周报");
		TaskCardDetailAct detail = open(TaskCardDetailAct.class, startedCard(1031));
		assertShows(detail, "写周报");
		((EditText) detail.findViewById(R.id.task_name_edit)).setText("写月报");
		detail.findViewById(R.id.back_lin).performClick();
		assertTrue(waitFor(() -> detail.isFinishing()));
		assertEquals(1029, shadowOf(detail).getResultCode());
		back(columns, detail);
		assertShows(columns, "写月报");
		clickText(columns, "写月报");
		TaskCardDetailAct again = open(TaskCardDetailAct.class, startedCard(1031, "写月报"));
		assertShows(again, "写月报");
		menu(again, R.id.close_card_tex);
		confirmDialog();
		assertTrue(waitFor(() -> again.isFinishing()));
		assertEquals(1006, shadowOf(again).getResultCode());
		back(columns, again);
		// A closed card disappears from the columns.
		assertTrue(waitFor(() -> !texts(columns).contains("写月报")));
	}

	@SuppressWarnings("deprecation")
	private static List<Activity> allChildren(ActivityGroup group) {
		// Looks up ids "0" to "4", then the simple names of three board views. Each one found is
		// added, so an activity registered under both kinds of key would appear twice.
		List<Activity> list = new ArrayList<Activity>();
		for (String id : new String[] { "0", "1", "2", "3", "4" }) {
			Activity a = group.getLocalActivityManager().getActivity(id);
			if (a != null) list.add(a);
		}
		for (Class<?> c : new Class<?>[] { BoardsAndTlistsAct.class, BoardTlistsAct.class, CalendarBoardAct.class }) {
			Activity a = group.getLocalActivityManager().getActivity(c.getSimpleName());
			if (a != null) list.add(a);
		}
		return list;
	}

	// ---- rules the jobs rest on ----

	@Test
	public void aShortRatingCommentOrAnEmptyCardCommentGivesTheAppsMessage() {
		card().addProperty("checked", 1);
		TaskCardDetailAct detail = openedCard();
		detail.findViewById(R.id.task_new_eva_button).performClick();
		EvaluationAct rate = follow(EvaluationAct.class);
		rate.findViewById(R.id.eva_grade_star_3).performClick();
		((EditText) rate.findViewById(R.id.eva_comment)).setText("还行");
		rate.findViewById(R.id.eva_done_btn).performClick();
		// A two-character comment is refused in an alert rather than a toast, and no rating is
		// stored.
		assertEquals("请输入至少五字的评论！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!card().has("eva"));
		CommentAct comments = open(CommentAct.class, new Intent().putExtra("cardId", cardId).putExtra("flag", 1));
		comments.findViewById(R.id.sendButton).performClick();
		// An empty card comment is refused with a toast, and no comment row is stored.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(st.rows("comment", "cardId", cardId).isEmpty());
	}

	/** A row of the card's feed (below the card, maybe off screen) shows the text. */
	private static void assertFeedShows(TaskCardDetailAct detail, String text) {
		ListView feed = detail.findViewById(R.id.task_card_detail_listview);
		assertTrue(text + " not in the feed", waitFor(() -> {
			// Starts after the header rows and builds each row fresh from the adapter, so rows
			// that are off screen still count.
			for (int i = feed.getHeaderViewsCount(); i < feed.getCount(); i++) {
				View row = feed.getAdapter().getView(i, null, feed);
				if (find(row, text) != null) return true;
			}
			return false;
		}));
	}

	private static JsonArray ids(int... ids) {
		// A JSON array of the ids in order, the form userList, subscribers and noteIds take in the
		// rows.
		JsonArray a = new JsonArray();
		for (int id : ids) a.add(id);
		return a;
	}
}
