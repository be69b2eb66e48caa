/*
 * Drives the note screens end to end against an in-process server that lives through all tests:
 * team notes (list, create, detail, edit, comments, attachments) and the bench notes reached
 * through BenchViewPagerAct. Each test starts logged in as the writer with a freshly seeded team,
 * writes any extra rows straight into server.store() under the server's lock, clicks through
 * activities, and answers camera and gallery requests through Robolectric shadows. It then checks
 * the store's note rows, resources and notifications. Because earlier tests' rows remain, notes
 * are looked up as the newest row with a given title.
 */
package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.utils.afinal.FinalDb;
import com.telririo.vbuluo.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Notes, their attachments and comments, team and bench. */
public class NoteJobsTest extends AppTestBase {
	/** A small PNG, what the camera and the gallery hand over. */
	private static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFElEQVR42mM4QyJgGNUwqmH4agAAWfdkH0+lDlAAAAAASUVORK5CYII=");

	private Store.User me;
	/**
	 * Client-side copy of the team under test; the paging test replaces it with a team of its own.
	 */
	private Team team;

	/**
	 * Each run seeds a new team row with a new id, so earlier tests' teams never share this team's
	 * note list.
	 */
	@Before
	public void seedTeam() {
		me = login("writer@example.com", "secret1");
		team = seedTeam("研发组", me);
	}

	/** A team of the user's community, as the teams screens would have made it. */
	private Team seedTeam(String name, Store.User... members) {
		// Only the Team object is filled here; the rows it stands for are written to the store
		// inside the synchronized block.
		Team t = new Team();
		synchronized (server) {
			int id = server.store().newId();
			JsonObject row = new JsonObject();
			row.addProperty("teamId", id);
			row.addProperty("teamName", name);
			// The first member's latest community becomes the team's community; with no members,
			// members[0] throws ArrayIndexOutOfBoundsException.
			row.addProperty("communityId", members[0].latestCommunityId);
			server.store().table("team").put(id, row);
			// Every member passed, the first included, gets a team-member row and a community
			// membership.
			for (Store.User u : members) join(id, members[0].latestCommunityId, u);
			t.setTeamId(id);
		}
		t.setTeamName(name);
		t.setCommunityId(members[0].latestCommunityId);
		return t;
	}

	/** Another account, member of the team and of its community. */
	private Store.User member(String email) {
		// Tests log in as the writer again after this before acting as the writer.
		Store.User u = login(email, "secret1");
		join(team.getTeamId(), team.getCommunityId(), u);
		return u;
	}

	private static void join(int teamId, int communityId, Store.User u) {
		synchronized (server) {
			JsonObject m = new JsonObject();
			m.addProperty("teamId", teamId);
			m.addProperty("userId", u.userId);
			m.addProperty("role", 1);
			server.store().table("teammember").put(server.store().newId(), m);
			// putIfAbsent keeps an existing community membership and its stored value unchanged.
			server.store().communities.get(communityId).members.putIfAbsent(u.userId, 1);
		}
	}

	/** The newest note row with this title (the server lives through all tests). */
	private static JsonObject note(String title) {
		synchronized (server) {
			// The last matching row is taken as the newest; with no match, get(-1) throws
			// IndexOutOfBoundsException.
			List<JsonObject> rows = server.store().rows("note", "title", title);
			return rows.get(rows.size() - 1);
		}
	}

	/** The note's body as text. */
	private static String text(JsonObject note) {
		// Content is stored as HTML; fromHtml drops the tags and trim removes the trailing line
		// breaks that block elements turn into.
		return android.text.Html.fromHtml(note.get("content").getAsString()).toString().trim();
	}

	/** A click a listener takes; the main looper runs once after it. */
	private static void clickTaken(Activity a, int id) {
		// performClick returns true only when a click listener is set, so a view with no listener
		// fails here.
		assertTrue(a.findViewById(id).performClick());
		waitFor(() -> true);
	}

	/** Answers the camera request the screen just made: the picture is in temp.jpg, as EXTRA_OUTPUT asked. */
	private static void takePhoto(Activity a, int cameraButton) throws Exception {
		// The picture must exist before the request is answered, because the result carries no
		// data and the screen reads temp.jpg.
		writePhoto(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
		clickTaken(a, cameraButton);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Answers the gallery pick: a picture the media store knows by its path. */
	private static void pickPhoto(Activity a, int albumButton) throws Exception {
		// mkdirs is needed because DCIM may not exist on the emulated external storage.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/album.jpg");
		f.getParentFile().mkdirs();
		writePhoto(f);
		// Gallery is the content provider registered under the "media" authority, so the
		// MediaStore URI in the pick result is resolved to this path.
		Gallery.path = f.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		clickTaken(a, albumButton);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
	}

	/** Records a moment of sound through the recording pop-up and stops it. */
	private static void recordVoice(Activity a, int audioButton) {
		clickTaken(a, audioButton);
		// The pop-up shows after the click, so the test polls for it before taking it.
		assertTrue(waitFor(() -> popup() != null && popup().isShowing()));
		PopupWindow pop = popup();
		// About 300 ms of wall-clock time passes between start and stop, so the recording is not
		// empty.
		long until = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > until);
		// The Stop button must have a listener, or the assertion fails.
		assertTrue(pop.getContentView().findViewById(R.id.StopButton).performClick());
	}

	private static void writePhoto(File f) throws Exception {
		// Each call overwrites the file with the same PHOTO bytes.
		FileOutputStream out = new FileOutputStream(f);
		out.write(PHOTO);
		out.close();
	}

	private TeamNotesAct openTeamNotes() {
		// The team goes in as an extra, which is how the list screen learns whose notes to load.
		return open(TeamNotesAct.class, intent(TeamNotesAct.class).putExtra("team", team));
	}

	/** TeamNotesAct → CreateNoteAct, until the screen has its note on the server. */
	private CreateNoteAct startNote(TeamNotesAct list) {
		clickTaken(list, R.id.create_note_btn);
		Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
		// The row count is taken before the create screen opens; that screen adds its note row on
		// the server after it opens, so a larger count shows it has done so.
		int before = server.store().table("note").size();
		CreateNoteAct c = open(CreateNoteAct.class, i);
		// Waiting for a filled title too means the screen has received the new note as well as the
		// server having stored it.
		assertTrue(waitFor(() -> server.store().table("note").size() > before
				&& ((EditText) c.findViewById(R.id.title_et)).getText().length() > 0));
		return c;
	}

	/** Saves (draft or publish) and hands the result back to the list. */
	private void save(TeamNotesAct list, CreateNoteAct c, int button) {
		clickTaken(c, button);
		// The list gets the create screen's result, so it reloads and shows the saved note.
		back(list, c);
	}

	/** A note of the team written and published through the screens; its id. */
	private int publishedNote(String title, String body, boolean photo) throws Exception {
		TeamNotesAct list = openTeamNotes();
		CreateNoteAct c = startNote(list);
		type(c, R.id.title_et, title);
		((EditText) c.findViewById(R.id.content_et)).append(body);
		if (photo) takePhoto(c, R.id.create_camere_btn);
		save(list, c, R.id.save_note_btn);
		// The id is read from the store's newest row with this title, not from the screens.
		return note(title).get("noteId").getAsInt();
	}

	private NoteDetailAct openNote(int noteId) {
		// Both noteId and team are passed, as the detail screen needs them.
		return open(NoteDetailAct.class, intent(NoteDetailAct.class).putExtra("noteId", noteId).putExtra("team", team));
	}

	/** What the note's WebView was last given to show. */
	private static String shown(Activity a, int webView) {
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf(
				(android.webkit.WebView) a.findViewById(webView)).getLastLoadDataWithBaseURL();
		// An empty string stands for nothing loaded yet, so callers can poll with contains or
		// length.
		return d == null ? "" : d.data;
	}

	/** Opens the note's menu (NoteOperationPop) and gives one of its entries. */
	private static android.widget.TextView menu(NoteDetailAct a, int item) {
		// Each call clicks the menu button again, so the entry comes from a freshly shown pop-up.
		clickTaken(a, R.id.note_operation_btn);
		return (android.widget.TextView) popup().getContentView().findViewById(item);
	}

	private static byte[] fetch(String url) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// The URL is the assertion message, so a non-200 reply names the address that failed.
		assertEquals(url, 200, c.getResponseCode());
		return c.getInputStream().readAllBytes();
	}

	@Test
	public void teamNotesAreWrittenWithAttachmentsKeptAsDraftsAndPublished() throws Exception {
		TeamNotesAct list = openTeamNotes();
		// The list screen shows the team's name.
		assertShows(list, "研发组");

		CreateNoteAct c = startNote(list);
		type(c, R.id.title_et, "周报");
		((EditText) c.findViewById(R.id.content_et)).append("本周完成登录页");
		takePhoto(c, R.id.create_camere_btn);
		pickPhoto(c, R.id.create_photo_btn);
		recordVoice(c, R.id.create_audio_btn);
		save(list, c, R.id.save_note_btn);
		assertShows(list, "周报");

		JsonObject note = note("周报");
		// A published note is stored with type 0; the draft below gets type 1.
		assertEquals(0, note.get("type").getAsInt());
		String html = note.get("content").getAsString();
		assertTrue(html, html.startsWith("本周完成登录页"));
		// Collects the resources whose owner id is this note's id, one per camera photo, gallery
		// pick and recording.
		List<Store.Resource> files = new ArrayList<Store.Resource>();
		for (Store.Resource r : server.store().resources.values()) {
			if (r.oid.equals(note.get("noteId").getAsString())) files.add(r);
		}
		assertEquals(3, files.size());
		// The first resource found holds exactly the camera picture's bytes.
		assertTrue(java.util.Arrays.equals(PHOTO, files.get(0).data));
		// Each resource is linked in the HTML as /resource/<id> followed by a closing quote, so an
		// id is never matched as the prefix of a longer one.
		for (Store.Resource r : files) assertTrue(html, html.contains("/resource/" + r.resourceId + "\""));
		// The third resource is embedded as an attachment element with its id in rid, not as an
		// image.
		assertTrue(html, html.contains("class=\"hzresource attach\" rid=\"" + files.get(2).resourceId));

		CreateNoteAct d = startNote(list);
		type(d, R.id.title_et, "计划");
		save(list, d, R.id.save_to_draft_btn);
		// A draft is listed with the suffix (有草稿) after its title.
		assertShows(list, "计划(有草稿)");
		List<String> shown = texts(list);
		// The draft made later is listed above the earlier published note.
		assertTrue(shown.toString(), shown.indexOf("计划(有草稿)") < shown.indexOf("周报"));
		assertEquals(1, note("计划").get("type").getAsInt());
	}

	@Test
	public void noteDetailShowsResourcesLocksSharesAndListsAttachments() throws Exception {
		int noteId = publishedNote("月报", "本周完成登录页", true);
		NoteDetailAct a = openNote(noteId);
		// The detail screen loads the HTML with resource links rewritten to /res/access/
		// addresses; the wait lasts until that rewrite has happened.
		assertTrue(waitFor(() -> shown(a, R.id.note_content_view).contains("/res/access/")));
		String html = shown(a, R.id.note_content_view);
		assertTrue(html, html.contains("<h3>月报</h3>") && html.contains("本周完成登录页"));
		// The first image source on the access path is fetched and must return the photo's bytes
		// unchanged.
		java.util.regex.Matcher src = java.util.regex.Pattern.compile("src=\"(http[^\"]*/res/access/[^\"]*)\"").matcher(html);
		assertTrue(html, src.find());
		assertTrue(java.util.Arrays.equals(PHOTO, fetch(src.group(1))));

		android.widget.TextView lock = menu(a, R.id.lock_tex);
		// The menu's lock entry reads 锁定文章 while unlocked and 解锁文章 once locked.
		assertEquals("锁定文章", lock.getText().toString());
		lock.performClick();
		// Both the server flag and the reopened menu's wording must change before the wait ends.
		assertTrue(waitFor(() -> note("月报").get("locked").getAsInt() == 1
				&& menu(a, R.id.lock_tex).getText().toString().equals("解锁文章")));
		menu(a, R.id.lock_tex).performClick();
		assertTrue(waitFor(() -> note("月报").get("locked").getAsInt() == 0));

		// Clearing the recorded request means the wait below can only be ended by this share.
		com.tencent.mm.sdk.openapi.IWXAPI.lastReq = null;
		menu(a, R.id.share_toweixin_tex).performClick();
		assertTrue(waitFor(() -> com.tencent.mm.sdk.openapi.IWXAPI.lastReq != null));
		com.tencent.mm.sdk.openapi.SendMessageToWX.Req req = com.tencent.mm.sdk.openapi.IWXAPI.lastReq;
		// The share goes to a chat session scene.
		assertEquals(com.tencent.mm.sdk.openapi.SendMessageToWX.Req.WXSceneSession, req.scene);
		// The shared web page URL is served and its page contains the note's title and body.
		String page = new String(fetch(((com.tencent.mm.sdk.openapi.WXWebpageObject) req.message.mediaObject).webpageUrl),
				"UTF-8");
		assertTrue(page, page.contains("月报") && page.contains("本周完成登录页"));

		clickTaken(a, R.id.note_attach_btn);
		AttachmentListAct files = open(AttachmentListAct.class, started(AttachmentListAct.class));
		// The name comes from the first resource owned by the note; the attachment list must show
		// it.
		String name = server.store().resources.values().stream()
				.filter(r -> r.oid.equals(String.valueOf(noteId))).findFirst().get().name;
		assertShows(files, name);
		ListView lv = (ListView) files.findViewById(R.id.attlist);
		// A row that showed a document and is reused for this picture loses the document's icon.
		android.widget.ImageView icon = (android.widget.ImageView) lv.getChildAt(0).findViewById(R.id.atticon);
		icon.setImageResource(R.drawable.doc_icon_1);
		// Row 0 is rebound with its own view as the view to reuse, as the list does while
		// scrolling.
		lv.getAdapter().getView(0, lv.getChildAt(0), lv);
		assertEquals(null, icon.getDrawable());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// The item click starts the attachment's detail screen, possibly after loading, so the
		// test waits for it.
		assertTrue(waitFor(() -> shadowOf(files).peekNextStartedActivity() != null));
		AttachmentDetialAct view = open(AttachmentDetialAct.class, started(AttachmentDetialAct.class));
		String path = view.getIntent().getStringExtra("path");
		assertTrue(java.util.Arrays.equals(PHOTO, java.nio.file.Files.readAllBytes(new File(path).toPath())));
		assertTrue(shown(view, R.id.webview).contains("file://" + path));
	}

	/** NoteDetailAct's menu → EditNoteAct, loaded. */
	private EditNoteAct edit(int noteId) {
		NoteDetailAct a = openNote(noteId);
		// The menu is used only after the note's content has been shown.
		assertTrue(waitFor(() -> shown(a, R.id.note_content_view).length() > 0));
		menu(a, R.id.edit_note_tex).performClick();
		EditNoteAct e = open(EditNoteAct.class, started(EditNoteAct.class));
		// A filled title shows that the editor has loaded the note.
		assertTrue(waitFor(() -> ((EditText) e.findViewById(R.id.title_et)).getText().length() > 0));
		return e;
	}

	@Test
	public void editingANoteKeepsADraftChecksTheRevisionAndPublishes() throws Exception {
		// The second account must be created and joined to the team before the writer's note
		// exists.
		Store.User other = member("editor2@example.com");
		login("writer@example.com", "secret1");
		int noteId = publishedNote("季报", "第一版", false);

		EditNoteAct e = edit(noteId);
		// The editor opens with the published body.
		assertEquals("第一版", ((EditText) e.findViewById(R.id.content_et)).getText().toString().trim());
		type(e, R.id.content_et, "第二版草稿");
		clickTaken(e, R.id.save_to_draft_btn);
		assertTrue(waitFor(e::isFinishing));
		// Saving a draft leaves the published content untouched on the server.
		assertEquals("第一版", note("季报").get("content").getAsString());
		// The writer's list shows the note with the draft suffix.
		assertShows(openTeamNotes(), "季报(有草稿)");

		// Meanwhile another member publishes a revision.
		login("editor2@example.com", "secret1");
		EditNoteAct theirs = edit(noteId);
		type(theirs, R.id.content_et, "他人的版本");
		clickTaken(theirs, R.id.save_note_btn);
		assertTrue(waitFor(theirs::isFinishing));
		assertEquals("他人的版本", text(note("季报")));
		// The other member is recorded as the last editor.
		assertEquals(other.userId, note("季报").get("lastEditorId").getAsInt());

		login("writer@example.com", "secret1");
		EditNoteAct mine = edit(noteId);
		// The writer's editor opens with the writer's own draft, not the other member's published
		// revision.
		assertEquals("第二版草稿", ((EditText) mine.findViewById(R.id.content_et)).getText().toString().trim());
		clickTaken(mine, R.id.save_note_btn);
		// Publishing on top of a revision made by someone else asks for confirmation before
		// overwriting.
		assertTrue(waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前文章已被编辑是否覆盖！", shadowOf(ask).getMessage().toString());
		// Choosing the positive button overwrites the other member's text with the draft.
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(mine::isFinishing));
		assertEquals("第二版草稿", text(note("季报")));
		// Revision 3 is expected after three publishes: the writer's first, the other member's,
		// and this overwrite.
		assertEquals(3, note("季报").get("revision").getAsInt());
		// Publishing from the editor goes on to the note's detail screen.
		started(NoteDetailAct.class);
	}

	@Test
	public void commentsMentionMembersAlsoFromTheNoteDetail() throws Exception {
		// reader joins the team; boss below only joins the community.
		Store.User reader = member("reader@example.com");
		login("boss@example.com", "secret1");
		// login creates boss's account; the store copy supplies its id and nickname.
		Store.User boss = server.store().userByEmail("boss@example.com");
		synchronized (server) {
			// boss is in the community but not in the team.
			server.store().communities.get(team.getCommunityId()).members.putIfAbsent(boss.userId, 1);
		}
		login("writer@example.com", "secret1");
		int noteId = publishedNote("评审记录", "请大家评审", false);
		// The community's members as the contacts screen stored them on this device.
		User stored = new User();
		stored.setUserId(boss.userId);
		stored.setNickName(boss.nickName);
		stored.setPinyin(boss.nickName);
		// loginUId ties the stored contact to the writer's account.
		stored.setLoginUId(me.userId);
		FinalDb.create(app(), "vbuluo2", false).save(stored);

		// As the messages tab opens it.
		CommentAct c = open(CommentAct.class, intent(CommentAct.class).putExtra("noteId", noteId).putExtra("team", team)
				.putExtra("flag", 0));
		clickTaken(c, R.id.sendButton);
		// An empty comment is refused with a toast and nothing is sent.
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		clickTaken(c, R.id.comment_at_btn);
		ListView at = (ListView) c.findViewById(R.id.contactLV);
		assertEquals(View.VISIBLE, at.getVisibility());
		// The mention list has exactly one entry, the contact stored above.
		assertEquals(1, at.getAdapter().getCount());
		// Choosing the contact adds @boss and a space to the comment text.
		at.performItemClick(null, 0, 0);
		((EditText) c.findViewById(R.id.sendmsget)).append("请看第二段");
		clickTaken(c, R.id.sendButton);
		assertTrue(waitFor(() -> "发送评论成功！".equals(ShadowToast.getTextOfLatestToast())));
		assertShows(c, "@boss 请看第二段");
		synchronized (server) {
			// The comment is stored with the mention prefix included.
			assertEquals("@boss 请看第二段", server.store().rows("comment", "noteId", noteId).get(0).get("content").getAsString());
			// The team member and the mentioned community member each get a notification for this
			// note.
			for (Store.User u : new Store.User[] { reader, boss }) {
				JsonObject n = server.store().notifications.stream()
						.filter(x -> x.get("userId").getAsInt() == u.userId && x.get("objectId").getAsInt() == noteId)
						.findFirst().get();
				// The action and object type values, and the sender's nickname, are the exact
				// values expected.
				assertEquals(22, n.get("actionType").getAsInt());
				assertEquals(9, n.get("objectType").getAsInt());
				assertEquals("writer", n.get("fromNickName").getAsString());
			}
		}

		NoteDetailAct a = openNote(noteId);
		android.widget.Button count = (android.widget.Button) a.findViewById(R.id.note_comment_btn);
		// The detail screen's comment button shows the comment count.
		assertTrue(waitFor(() -> "1".equals(count.getText().toString())));
		clickTaken(a, R.id.note_comment_btn);
		CommentAct fromNote = open(CommentAct.class, started(CommentAct.class));
		assertShows(fromNote, "@boss 请看第二段");
		// checkNote leads back to the note's detail screen.
		clickTaken(fromNote, R.id.checkNote);
		started(NoteDetailAct.class);
	}

	@Test
	public void anAttachmentDeletedInTheEditorLeavesTheNote() throws Exception {
		int noteId = publishedNote("附件稿", "正文", true);
		EditNoteAct e = edit(noteId);
		android.widget.LinearLayout tiles = (android.widget.LinearLayout) e.findViewById(R.id.attach_linear);
		// The editor shows the note's one photo as an attachment tile.
		assertTrue(waitFor(() -> tiles.getChildCount() == 1));
		tiles.getChildAt(0).performClick();
		// Removing a tile needs confirmation in a dialog.
		confirmDialog();
		assertTrue(waitClock(() -> tiles.getChildCount() == 0));
		// Deleting the tile also removes the resource from the server.
		assertTrue(server.store().resources.values().stream().noneMatch(r -> r.oid.equals(String.valueOf(noteId))));
	}

	@Test
	public void aPhotoAddedInTheEditorIsSavedAsAnImage() throws Exception {
		int noteId = publishedNote("配图稿", "正文", false);
		EditNoteAct e = edit(noteId);
		takePhoto(e, R.id.create_camere_btn);
		clickTaken(e, R.id.save_note_btn);
		assertTrue(waitFor(e::isFinishing));
		String html = note("配图稿").get("content").getAsString();
		// A photo added while editing is embedded as an image link with no attachment file name.
		assertTrue(html, html.contains("/resource/") && !html.contains("attachFile_Name"));
	}

	/** Hands a result the host (BenchViewPagerAct) waited for back to it, as the system does. */
	private static void result(BenchViewPagerAct host, Class<?> from, int code) {
		// The Intent names only the source class; receiveResult makes the host handle this code as
		// if that screen had returned it.
		shadowOf(host).receiveResult(new Intent(host, from), code, new Intent());
	}

	/** BenchNotes → CreateBenchNoteAct through the host, until it has its note on the server. */
	private CreateBenchNoteAct startBenchNote(BenchViewPagerAct host, BenchNotes notes) {
		// Unlike startNote, the count is taken before the click, because the create screen is
		// started by the click through the host.
		int before = server.store().table("note").size();
		clickTaken(notes, R.id.create_note_btn);
		CreateBenchNoteAct c = open(CreateBenchNoteAct.class, started(CreateBenchNoteAct.class));
		assertTrue(waitFor(() -> server.store().table("note").size() > before
				&& ((EditText) c.findViewById(R.id.title_et)).getText().length() > 0));
		return c;
	}

	private static void tapRow(BenchNotes notes, String title) {
		ListView lv = (ListView) notes.findViewById(R.id.benchNotesLv);
		for (int p = 0; p < lv.getAdapter().getCount(); p++) {
			// Each row is built fresh, with no view to reuse, only to read its title.
			android.view.View row = lv.getAdapter().getView(p, null, lv);
			if (((android.widget.TextView) row.findViewById(R.id.note_name_tex)).getText().toString().equals(title)) {
				lv.performItemClick(row, p, p);
				return;
			}
		}
		// Fails when no row carries the title.
		throw new AssertionError(title + " not listed");
	}

	@Test
	public void benchNotesAreCreatedShownEditedAndDeleted() throws Exception {
		BenchViewPagerAct host = open(BenchViewPagerAct.class, null);
		// The second tab button brings up the bench notes page, which lives in the host's
		// LocalActivityManager under the id BenchNotes.
		clickTaken(host, R.id.text2);
		BenchNotes notes = (BenchNotes) host.getLocalActivityManager().getActivity("BenchNotes");

		CreateBenchNoteAct c = startBenchNote(host, notes);
		type(c, R.id.title_et, "读书笔记");
		((EditText) c.findViewById(R.id.content_et)).append("第一章 开头");
		takePhoto(c, R.id.create_camere_btn);
		pickPhoto(c, R.id.create_photo_btn);
		clickTaken(c, R.id.save_note_btn);
		assertTrue(waitFor(c::isFinishing));
		// The create screen finishes with result code 1036, and the same code is then passed to
		// the host by hand.
		assertEquals(1036, shadowOf(c).getResultCode());
		result(host, CreateBenchNoteAct.class, 1036);
		assertShows(notes, "读书笔记");
		int noteId = note("读书笔记").get("noteId").getAsInt();
		List<Store.Resource> photos = server.store().resources.values().stream()
				.filter(r -> "NOTE".equals(r.otype) && r.oid.equals(String.valueOf(noteId))).collect(java.util.stream.Collectors.toList());
		assertEquals(2, photos.size());
		// The two photos are stored under different keys.
		assertTrue(!photos.get(0).key.equals(photos.get(1).key));
		for (Store.Resource photo : photos) {
			assertTrue(java.util.Arrays.equals(PHOTO, photo.data));
			// Each photo is referenced in the content by its storage key in the qiniu-key
			// attribute.
			assertTrue(note("读书笔记").get("content").getAsString().contains("qiniu-key=\"" + photo.key + "\""));
		}
		assertTrue(text(note("读书笔记")), text(note("读书笔记")).startsWith("第一章 开头"));

		CreateBenchNoteAct d = startBenchNote(host, notes);
		type(d, R.id.title_et, "随手记");
		clickTaken(d, R.id.save_to_draft_btn);
		assertTrue(waitFor(d::isFinishing));
		result(host, CreateBenchNoteAct.class, 1036);
		assertShows(notes, "随手记(有草稿)");

		tapRow(notes, "读书笔记");
		BenchNoteDetailAct detail = open(BenchNoteDetailAct.class, started(BenchNoteDetailAct.class));
		assertTrue(waitFor(() -> shown(detail, R.id.note_content_view).contains("<h3>读书笔记</h3>")));
		clickTaken(detail, R.id.note_operation_btn);
		clickPopup(R.id.edit_note_tex);
		BenchEditNoteAct e = open(BenchEditNoteAct.class, started(BenchEditNoteAct.class));
		assertTrue(waitFor(() -> ((EditText) e.findViewById(R.id.title_et)).getText().length() > 0));
		type(e, R.id.title_et, "读书笔记二");
		// The rich-text button is pressed before the new content is typed.
		clickTaken(e, R.id.rich_btn1);
		type(e, R.id.content_et, "第二章 结尾");
		takePhoto(e, R.id.create_camere_btn);
		clickTaken(e, R.id.save_note_btn);
		assertTrue(waitFor(e::isFinishing));
		JsonObject edited = note("读书笔记二");
		// The rename keeps the same note id, and the earlier body stays alongside the new text.
		assertEquals(noteId, edited.get("noteId").getAsInt());
		assertTrue(text(edited), text(edited).contains("第一章 开头") && text(edited).contains("第二章 结尾"));
		// Three resources in all: the two photos from creation plus the one taken while editing.
		assertEquals(3, server.store().resources.values().stream()
				.filter(r -> "NOTE".equals(r.otype) && r.oid.equals(String.valueOf(noteId))).count());

		// The list row still shows the title from before the rename.
		tapRow(notes, "读书笔记");
		BenchNoteDetailAct again = open(BenchNoteDetailAct.class, started(BenchNoteDetailAct.class));
		assertTrue(waitFor(() -> shown(again, R.id.note_content_view).contains("第二章")));
		clickTaken(again, R.id.note_operation_btn);
		clickPopup(R.id.delete_note);
		android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除该文章吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion sets the deleted flag on the row rather than removing it, and the detail screen
		// closes.
		assertTrue(waitFor(() -> again.isFinishing() && note("读书笔记二").get("deleted").getAsInt() == 1));
		// The detail screen's own result code is passed to the host, which then reloads the list.
		result(host, BenchNoteDetailAct.class, shadowOf(again).getResultCode());
		// The deleted note leaves the list while the draft stays.
		assertTrue(waitFor(() -> !texts(notes).contains("读书笔记") && texts(notes).contains("随手记(有草稿)")));
	}

	/** A published note of the team, stored as the note screens leave it (many are needed at once). */
	private void storedNote(String title) {
		// Stored straight into the store, because making 25 notes through the screens is not
		// needed for paging.
		synchronized (server) {
			int id = server.store().newId();
			JsonObject n = new JsonObject();
			n.addProperty("noteId", id);
			n.addProperty("teamId", team.getTeamId());
			n.addProperty("communityId", team.getCommunityId());
			n.addProperty("title", title);
			n.addProperty("content", "");
			n.addProperty("type", 0);
			n.addProperty("revision", 1);
			n.addProperty("locked", 0);
			n.addProperty("deleted", 0);
			n.addProperty("creatorId", me.userId);
			n.addProperty("lastEditorId", me.userId);
			// Adding the id to the time gives each note a distinct, later time; for example, ids
			// 100 and 101 land 1 ms apart in id order.
			n.addProperty("createTime", System.currentTimeMillis() + id);
			n.addProperty("updateTime", System.currentTimeMillis() + id);
			server.store().table("note").put(id, n);
		}
	}

	@Test
	public void teamNotes_comeInPagesOfTwenty_theFooterPullAddsTheNext() {
		// A fresh team, so its list holds only these 25 notes.
		team = seedTeam("档案组", me);
		for (int k = 1; k <= 25; k++) storedNote("档案" + k);
		TeamNotesAct list = openTeamNotes();
		ListView lv = (ListView) list.findViewById(R.id.noteslistView);
		// The first load brings 20 notes.
		assertTrue(waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20));
		// The last row must be visible for the footer pull to load more.
		lv.setSelection(19);
		waitFor(() -> lv.getLastVisiblePosition() == 19);
		// Pulling by -400 drags past the footer and asks for the next page, bringing the total to
		// 25.
		pull((com.telririo.vbuluo.ui.view.PullToRefreshView) list.findViewById(R.id.main_pull_refresh_view), -400);
		assertTrue(waitFor(() -> lv.getAdapter().getCount() == 25));
		lv.setSelection(24);
		// 档案1, the earliest stored, is found at the bottom after the second page.
		assertShows(list, "档案1");
	}

	@Test
	public void aDraftIsSeenByItsWriterOnly_andOnlyTheCreatorMayLock() throws Exception {
		// The colleague is a team member other than the note's creator.
		member("colleague@example.com");
		login("writer@example.com", "secret1");
		TeamNotesAct list = openTeamNotes();
		CreateNoteAct c = startNote(list);
		type(c, R.id.title_et, "私人草稿");
		save(list, c, R.id.save_to_draft_btn);
		// The writer sees their own draft in the list.
		assertShows(list, "私人草稿(有草稿)");
		int noteId = publishedNote("公开文章", "正文", false);

		login("colleague@example.com", "secret1");
		TeamNotesAct theirs = openTeamNotes();
		assertShows(theirs, "公开文章");
		// The colleague sees the published note but not the writer's draft.
		assertTrue(!texts(theirs).contains("私人草稿(有草稿)"));
		NoteDetailAct a = openNote(noteId);
		assertTrue(waitFor(() -> shown(a, R.id.note_content_view).length() > 0));
		// Only the creator gets the lock entry; for others it is hidden while sharing stays
		// available.
		assertEquals(View.GONE, menu(a, R.id.lock_tex).getVisibility());
		assertEquals(View.VISIBLE, menu(a, R.id.share_toweixin_tex).getVisibility());
	}
}
