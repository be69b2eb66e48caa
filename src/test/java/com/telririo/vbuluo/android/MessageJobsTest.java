/*
 * Drives the message, push, contacts and invitation screens under Robolectric against the server
 * inherited from AppTestBase, checking both what the screens show and what the server's store
 * records. The helpers seed that store (member, notifyMe), and each test then opens activities,
 * waits with waitClock for asynchronous loads, and reads list rows flattened to text by rows and
 * collectTexts. Several static fields carry state between the test and the app:
 * TabMainAct.unreadNum, IWXAPI.lastReq and PhoneContacts.empty. Each test sets or reads these
 * fresh rather than relying on a previous test.
 */
package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.igexin.slavesdk.MessageManager;
import com.telririo.vbuluo.model.Team;
import com.telririo.vbuluo.model.User;
import com.telririo.vbuluo.server.Store;
import com.telririo.vbuluo.service.WebSocketService;
import com.telririo.vbuluo.utils.SpUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.java_websocket.client.WebSocketClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Messages, push, contacts and invitations each run through the screens against the replacement server. */
public class MessageJobsTest extends AppTestBase {

	// ---- helpers ----

	/** Another account, made a member (role 1) of the community. */
	static Store.User member(int cid, String email, String nick, String phone) {
		// The password is "x". The phone is set on the returned store object after registration,
		// and the user joins the community's members map keyed by userId, so a second put for the
		// same user only overwrites the role.
		Store.User u = server.store().register(email, "x", nick);
		u.phone = phone;
		server.store().communities.get(cid).members.put(u.userId, 1);
		return u;
	}

	/** What another area's endpoint hands ReplacementServer.notifyUser when someone acts. */
	static JsonObject notifyMe(Store.User me, int actionType, int objectType, long objectId, String objectName,
			String from, String detail, long teamId) {
		// communityId comes from the recipient's latestCommunityId, so the notification lands in
		// the community the user is currently viewing. teamName is fixed for every call.
		JsonObject n = new JsonObject();
		n.addProperty("communityId", me.latestCommunityId);
		n.addProperty("teamId", teamId);
		n.addProperty("teamName", "研发部");
		n.addProperty("actionType", actionType);
		n.addProperty("objectType", objectType);
		n.addProperty("objectId", objectId);
		n.addProperty("objectName", objectName);
		n.addProperty("detail", detail);
		n.addProperty("fromNickName", from);
		try {
			// Keeps at least 2 ms between successive notifications. The interrupt is rethrown
			// unchecked so the helper needs no throws clause.
			Thread.sleep(2); // one after another, as people act
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		return server.notifyUser(me.userId, n);
	}

	/** The next started activity whatever its kind (an implicit intent: call, SMS, browser). */
	static Intent startedAction(String action) {
		// A one-element array because the lambda may only capture effectively final locals. Each
		// poll consumes the next started activity, so intents with other actions are discarded
		// while waiting.
		final Intent[] found = new Intent[1];
		assertTrue(action + " not started", waitClock(() -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && action.equals(i.getAction())) found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The texts of the list's rows as the adapter draws them, "a b; c d" (header rows and times left out). */
	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Starting at the header count skips header views. The mark-all-read row is an adapter
		// row, so it still appears first in the text.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row, so hiding its time view
			// does not touch the rows on screen.
			View row = lv.getAdapter().getView(i, null, lv);
			View time = row.findViewById(R.id.creatime);
			// Times differ from run to run. Hiding the time makes collectTexts skip it, so row
			// text can be matched exactly.
			if (time != null) time.setVisibility(View.GONE);
			StringBuilder one = new StringBuilder();
			collectTexts(row, one);
			// Rows are joined by "; ", with each row's trailing space trimmed; for example, views
			// "1" and "写周报" give "1 写周报".
			sb.append(sb.length() > 0 ? "; " : "").append(one.toString().trim());
		}
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		// Hidden or gone views are skipped together with all their children, which is how an
		// unread count vanishes from the text once it is hidden.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty TextViews add nothing, so no double spaces appear.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(' ');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** Waits until the rows match the regular expression. */
	static void waitRows(ListView lv, String regex) {
		// Rows are recomputed on every poll, and a list whose adapter is not set yet simply counts
		// as no match.
		boolean shown = waitClock(() -> lv.getAdapter() != null && rows(lv).matches(regex));
		assertTrue("rows " + (lv.getAdapter() == null ? null : rows(lv)) + " not " + regex, shown);
	}

	static void clickRow(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/**
	 * True when the store holds no unread notification (markread 0) for this user and object. This
	 * includes the case where there is none at all.
	 */
	static boolean allRead(Store.User u, long objectId) {
		for (JsonObject n : server.store().notifications) {
			if (n.get("userId").getAsInt() == u.userId && n.get("objectId").getAsLong() == objectId
					&& n.get("markread").getAsInt() == 0) return false;
		}
		return true;
	}

	// ---- jobs ----

	/** Notifications others made, grouped in the two tabs; each opens its card, note or team and is read; all read; the badge. */
	@Test
	public void messageTabListsGroupsOpensAndMarksRead() {
		Store.User me = login("msg1@example.com", "secret1");
		notifyMe(me, 22, 3, 501, "写周报", "bob", "{\"comment\":\"第一条\"}", 70); // comments on a card
		notifyMe(me, 22, 3, 501, "写周报", "bob", "{\"comment\":\"第二条\"}", 70);
		notifyMe(me, 7, 3, 502, "整理文档", "carol", "{\"comment\":\"@msg1 请看\"}", 70); // an @-mention
		notifyMe(me, 3, 7, 70, "研发部", "bob", "{}", 70); // other: added to a team
		notifyMe(me, 1, 9, 601, "会议纪要", "carol", "{}", 70); // other: a note written

		TabMainAct main = open(TabMainAct.class, null);
		TabMessageAct tab = tab(main, R.id.tabMessage, TabMainAct.TAB_MESSAGE);
		ListView lv = list(tab, R.id.list);
		// The two notifications for object 501 share one row with count 2. The regex "第.条" accepts
		// either comment, and the newer object 502 comes first. Notifications with objectType 7
		// and 9 are not in this tab.
		waitRows(lv, "全部设为已读; 1 整理文档 carol: @msg1 请看; 2 写周报 bob: 第.条");
		// The badge equals the sum of this tab's counts, 2 + 1.
		assertEquals("3", TabMainAct.unreadNum.getText().toString());
		assertTrue(waitClock(() -> tab.findViewById(R.id.unread_message_dot).getVisibility() == View.VISIBLE));

		// Position 2 is the 501 row, because position 0 is the mark-all-read row.
		clickRow(lv, 2);
		Intent comments = started(CommentAct.class);
		assertEquals(501, comments.getIntExtra("cardId", 0));
		assertEquals(1, comments.getIntExtra("flag", -1));
		assertTrue(waitClock(() -> allRead(me, 501)));
		// Opening the card marks both of its notifications read, so its count disappears and the
		// badge drops from 3 to 1.
		waitRows(lv, "全部设为已读; 1 整理文档 carol: @msg1 请看; 写周报 bob: 第.条");
		assertEquals("1", TabMainAct.unreadNum.getText().toString());

		tab.findViewById(R.id.other_comments).performClick();
		waitRows(lv, "全部设为已读; 1 会议纪要 carol: 发表了文章; 1 研发部 bob: 将你加入了团队");
		clickRow(lv, 1);
		Intent note = started(NoteDetailAct.class);
		assertEquals(601, note.getIntExtra("noteId", 0));
		assertEquals(70, (int) ((Team) note.getSerializableExtra("team")).getTeamId());
		assertTrue(waitClock(() -> allRead(me, 601)));
		// Once read, the note row moves below the unread team row, so unread rows are listed
		// first.
		waitRows(lv, "全部设为已读; 1 研发部 bob: 将你加入了团队; 会议纪要 carol: 发表了文章");
		clickRow(lv, 1);
		Intent team = started(TeamBoardsAct.class);
		assertEquals("研发部", ((Team) team.getSerializableExtra("team")).getTeamName());

		// A second TabMainAct reassigns the static unreadNum, while lv still belongs to the first
		// message tab.
		TabMainAct again = open(TabMainAct.class, null); // the app opened again: the badge counts what is stored
		assertTrue(waitClock(() -> "1".equals(TabMainAct.unreadNum.getText().toString())));
		assertEquals(View.VISIBLE, TabMainAct.unreadNum.getVisibility());
		// Position 0 is the mark-all-read row. Success is checked in the store, then on the hidden
		// badge.
		clickRow(lv, 0); // mark all read
		assertTrue(waitClock(() -> server.store().unreadCount(me.userId, me.latestCommunityId) == 0));
		assertEquals(View.GONE, TabMainAct.unreadNum.getVisibility());
		tab.findViewById(R.id.comments_to_me).performClick();
		// With nothing unread, the mark-all-read row and every count are gone.
		waitRows(lv, "整理文档 carol: @msg1 请看; 写周报 bob: 第.条");
	}

	/** The message tab starts WebSocketService; what the server pushes over it shows in the tab at once. */
	@Test
	public void liveNotificationsArriveOverTheWebsocket() {
		Store.User me = login("msg2@example.com", "secret1");
		TabMainAct main = open(TabMainAct.class, null);
		TabMessageAct tab = tab(main, R.id.tabMessage, TabMainAct.TAB_MESSAGE);
		// Opening the message tab started WebSocketService. Robolectric only records the start, so
		// the service is built from that recorded intent and its start command is run by hand.
		Intent start = shadowOf(app()).getNextStartedService();
		assertEquals(WebSocketService.class.getName(), start.getComponent().getClassName());
		ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class, start).create()
				.startCommand(0, 1);
		// The private client field is read by reflection so the test can wait for the socket to
		// open before pushing.
		WebSocketClient socket = ReflectionHelpers.getField(service.get(), "client");
		assertTrue(waitClock(socket::isOpen));

		notifyMe(me, 22, 3, 503, "发布会", "dave", "{\"comment\":\"明天开会\"}", 71);
		ListView lv = list(tab, R.id.list);
		// The row appears without reopening the tab, so it came over the socket.
		waitRows(lv, "全部设为已读; 1 发布会 dave: 明天开会");
		assertEquals("1", TabMainAct.unreadNum.getText().toString());
		service.destroy();
	}

	/** The Getui client id goes to the server as the device token; a payload becomes a notification opening TabMainAct. */
	@Test
	public void pushClientIdIsTheDeviceTokenAndAPayloadANotification() {
		Store.User me = login("msg3@example.com", "secret1");
		// Simulates the push SDK reporting its client id, which the app must send to the server as
		// a device and keep as its token.
		MessageManager.getInstance().sendClientId(app(), "getui-cid-3");
		assertTrue(waitClock(() -> Boolean.TRUE.equals(me.devices.get("getui-cid-3"))));
		assertEquals("getui-cid-3", SpUtils.getToken());

		MessageManager.getInstance().sendPayload(app(), "8#####bob 评论了你的任务".getBytes());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The payload's text after the separator is shown as notification 0.
		assertTrue(waitClock(() -> shadowOf(nm).getNotification(0) != null));
		Notification shown = shadowOf(nm).getNotification(0);
		assertEquals("bob 评论了你的任务", shown.tickerText.toString());
		// The tap intent is read from the PendingIntent and reused to open TabMainAct, which must
		// land on the message tab.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(TabMainAct.class.getName(), tap.getComponent().getClassName());
		TabMainAct main = open(TabMainAct.class, tap);
		assertEquals(TabMainAct.TAB_MESSAGE, main.getTabHost().getCurrentTabTag());
	}

	/** The community's members, pinyin search, the letter bar, a member's profile, call and SMS. */
	@Test
	public void contactsSearchLetterBarProfileCallAndSms() {
		Store.User me = login("msg4@example.com", "secret1");
		member(me.latestCommunityId, "zhang4@example.com", "张三", "13800000001");
		Store.User li = member(me.latestCommunityId, "li4@example.com", "李四", "13800000002");
		ContactsAct contacts = open(ContactsAct.class, null);
		ListView lv = list(contacts, R.id.all_linkman_listview);
		// Members are sorted by the first letter of their pinyin, each with its letter, and the
		// logged-in user is included.
		waitRows(lv, "L 李四; M msg4; Z 张三");

		((TextView) contacts.findViewById(R.id.linkman_info_edit)).setText("zs");
		waitRows(lv, "Z 张三");
		((TextView) contacts.findViewById(R.id.linkman_info_edit)).setText("");
		waitRows(lv, "L 李四; M msg4; Z 张三");

		View letters = contacts.findViewById(R.id.my_linkman_LetterListView);
		assertTrue(waitClock(() -> letters.getHeight() > 0));
		// The bar is split into 27 equal slots, so the centre of the last slot is height × 26.5 /
		// 27.
		float y = letters.getHeight() * (26 + 0.5f) / 27; // "Z", the last of # A..Z
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView overlay = ReflectionHelpers.getField(contacts, "linkOverlay");
		assertEquals("Z", overlay.getText().toString());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The overlay hides on its own after a delay, which waitClock advances.
		assertTrue(waitClock(() -> overlay.getVisibility() == View.GONE));

		clickRow(lv, 1); // 李四 (row 0 is the list's header)
		User shownUser = (User) started(MyProfileAct.class).getSerializableExtra("user");
		assertEquals(li.userId, (int) shownUser.getUserId());
		// A fresh row at position 1 exposes that contact's phone and message buttons.
		View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.phone).performClick();
		assertEquals("tel:13800000002", startedAction(Intent.ACTION_CALL).getDataString());
		row.findViewById(R.id.message).performClick();
		assertEquals("smsto:13800000002", startedAction(Intent.ACTION_SENDTO).getDataString());
	}

	/** The phone's address book as ContactsContract serves it: two people, the second with two numbers. */
	public static class PhoneContacts extends QueryProvider {
		/**
		 * A static flag, because Robolectric creates the provider instance. It must be set before
		 * setupContentProvider and stays set for later tests.
		 */
		static boolean empty;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Phone queries are told apart by URI prefix, and the contact id is read from the end
			// of the selection.
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE });
				if (selection.endsWith("= 1")) c.addRow(new Object[] { "13900000001", 2 });
				if (selection.endsWith("= 2")) {
					c.addRow(new Object[] { "13900000002", 2 });
					c.addRow(new Object[] { "13900000003", 1 });
				}
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			// When empty, the cursor keeps its columns but has no rows.
			if (!empty) {
				c.addRow(new Object[] { 1, "王五", 1 });
				c.addRow(new Object[] { 2, "赵六", 1 });
			}
			return c;
		}
	}

	/** The community's invite link, to WeChat, as a QR code and by SMS to picked phone contacts; by email. */
	@Test
	public void inviteByWechatQrCodeSmsAndEmail() throws Exception {
		Store.User me = login("msg5@example.com", "secret1");
		PhoneContacts.empty = false;
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// Installs a package with WeChat's package name so the app treats WeChat as present.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		shadowOf(app().getPackageManager()).installPackage(wechat);
		ContactsAct contacts = open(ContactsAct.class, null);
		contacts.findViewById(R.id.contacts_invite_btn).performClick();
		InviteFriendAct invite = open(InviteFriendAct.class, started(InviteFriendAct.class));

		// Cleared so a request left by an earlier test cannot satisfy the wait.
		IWXAPI.lastReq = null;
		invite.findViewById(R.id.weixin_btn).performClick();
		assertTrue(waitClock(() -> IWXAPI.lastReq != null));
		String link = ((WXWebpageObject) IWXAPI.lastReq.message.mediaObject).webpageUrl;
		// The link is the server URL, "/join/", then the code stored for the community in the
		// invitelink table.
		assertEquals(server.url() + "/join/"
				+ server.store().table("invitelink").get(me.latestCommunityId).get("code").getAsString(), link);

		invite.findViewById(R.id.qrcode_btn).performClick();
		QrCodeAct qr = open(QrCodeAct.class, started(QrCodeAct.class));
		// The pixels are decoded with ZXing, and the result must be the same link.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_img)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText());

		invite.findViewById(R.id.contact_btn).performClick();
		ContactInviteAct pick = open(ContactInviteAct.class, started(ContactInviteAct.class));
		ListView people = list(pick, R.id.contactlist);
		waitRows(people, "王五; 赵六");
		// The first contact has one number and is picked directly. The second has two, so a
		// chooser opens, and item 1 selects 13900000003.
		clickRow(people, 0);
		clickRow(people, 1); // two numbers: a chooser
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(View.VISIBLE, pick.findViewById(R.id.sendinvite).getVisibility());
		pick.findViewById(R.id.send).performClick();
		Intent sms = startedAction(Intent.ACTION_VIEW);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The addresses are joined by ";" in the order they were picked.
		assertEquals("13900000001;13900000003", sms.getCharSequenceExtra("address").toString());
		// The body is the sender's nickname, fixed text, then the link.
		assertEquals("msg5邀请你加入V部落，点击链接" + link, sms.getStringExtra("sms_body"));

		invite.findViewById(R.id.email_btn).performClick();
		InviteAct mail = open(InviteAct.class, started(InviteAct.class));
		((TextView) mail.findViewById(R.id.email_editext)).setText("friend5@example.com");
		mail.findViewById(R.id.send_btn).performClick();
		assertToast("发送邮件成功！");
		assertTrue(mail.isFinishing());
		assertEquals(1, server.store().rows("invitation", "email", "friend5@example.com").size());
	}

	// ---- rules and error paths ----

	/** An email invitation needs an address, a well-formed one, of someone not in the community yet; no phone contacts: the app says so. */
	@Test
	public void invitationsNeedAnAddressAndPhoneContacts() {
		Store.User me = login("msg6@example.com", "secret1");
		// An empty phone, since only the email matters here.
		member(me.latestCommunityId, "in6@example.com", "王六", "");
		InviteAct mail = open(InviteAct.class, null);
		// Checks run in order: empty address, malformed address, then the server's existing-member
		// check.
		mail.findViewById(R.id.send_btn).performClick();
		assertToast("邮件不能为空");
		((TextView) mail.findViewById(R.id.email_editext)).setText("not-an-address");
		mail.findViewById(R.id.send_btn).performClick();
		assertToast("请输入正确的邮箱地址！");
		((TextView) mail.findViewById(R.id.email_editext)).setText("in6@example.com");
		mail.findViewById(R.id.send_btn).performClick();
		// The server answers asynchronously, so the toast is awaited and only has to contain the
		// message. No invitation row is stored.
		assertTrue(waitClock(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("该用户已是社区成员")));
		assertTrue(server.store().rows("invitation", "email", "in6@example.com").isEmpty());

		PhoneContacts.empty = true;
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		// The link is passed directly as the url extra, because no InviteFriendAct is opened here.
		open(ContactInviteAct.class, intent(ContactInviteAct.class).putExtra("url", "http://127.0.0.1/join/x"));
		assertToast("您的手机通讯录中没有邮箱联系人\n请选择其他方式进行邀请");
	}
}
