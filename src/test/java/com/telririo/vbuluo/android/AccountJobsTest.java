/*
 * Drives the account screens end to end under Robolectric. Each test creates or signs in an
 * account on the shared server, opens a screen with open, types and clicks, and follows each
 * launched Intent with started. It then checks toasts, the values SpUtils stored and the server's
 * Store. WebApi hosts and the server's app version are static and outlive a test, so tests that
 * depend on them set them explicitly. Work done in the background is awaited with waitFor before
 * its result is asserted.
 */
package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.telririo.vbuluo.server.Store;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Sign-in, registration, passwords, settings, profile and account screens, each run through the screens against the replacement server. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * This runs before every test, so the unmounted card set near the end of the start test does
	 * not leak into later tests.
	 */
	@Before
	public void device() {
		// The host's part: a mounted SD card, and the shortcut flag StartActivity sets on its first start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SpUtils.setKuaiJie(true);
	}

	// ---- helpers ----

	static Store.User user(String email) {
		// The registration-rules test relies on this returning null for an email that was never
		// registered.
		return server.store().userByEmail(email);
	}

	/** TabMainAct as a login opens it (no extras). */
	static TabMainAct tabs() {
		// A null intent means no extras, which is how a normal login opens the tab host.
		return open(TabMainAct.class, null);
	}

	// ---- jobs ----

	@Test
	public void startOpensDatabaseShowsVersionAndRoutes() {
		// When nobody is logged in, the start screen shows the version, creates the vbuluo2
		// database and routes to LoginActivity.
		StartActivity start = open(StartActivity.class, null);
		assertShows(start, "V部落 1.0");
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("vbuluo2").exists());
		started(LoginActivity.class);

		login("start@example.com", "secret1");
		// Once logged in, the start screen routes to the tab host instead, which has four tabs and
		// opens on the task tab.
		open(StartActivity.class, null);
		TabMainAct main = open(TabMainAct.class, started(TabMainAct.class));
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(TabMainAct.TAB_TASK, main.getTabHost().getCurrentTabTag());
		assertNotNull(main.getLocalActivityManager().getActivity(TabMainAct.TAB_TASK));

		// With no storage card the start says so and closes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The start screen finishes during onCreate here, so the returned activity is already
		// finishing.
		assertTrue(open(StartActivity.class, null).isFinishing());
		assertToast("存储卡不存在,请检查存储卡后,重新启动程序");
	}

	@Test
	public void loginWithEmailAndPassword() {
		// The "+" in the local part must pass the mail check for this login to get through.
		Store.User u = account("amy+team@example.com", "secret1");
		LoginActivity landing = open(LoginActivity.class, null);
		click(landing, R.id.login);
		LoginAct login = open(LoginAct.class, started(LoginAct.class));
		type(login, R.id.email, "amy+team@example.com");
		type(login, R.id.password, "secret1");
		click(login, R.id.login_btn);
		started(TabMainAct.class);
		// The token kept on the device must be one the server issued.
		assertTrue(server.store().tokens.containsKey(SpUtils.getaccesstoken()));
		assertEquals(u.userId, (int) SpUtils.getUserId());
		// The community id is kept as a string, so the server's int is converted before comparing.
		assertEquals(String.valueOf(u.latestCommunityId), SpUtils.getCummunityid());
	}

	@Test
	public void loginRejectsEmptyFieldsAndAWrongPassword() {
		account("rules@example.com", "secret1");
		LoginAct login = open(LoginAct.class, null);
		// The checks run in order: empty account, then empty password, then the server's
		// rejection. Each click here triggers exactly one of them.
		type(login, R.id.email, "");
		type(login, R.id.password, "");
		click(login, R.id.login_btn);
		assertToast("账号不能为空");
		type(login, R.id.email, "rules@example.com");
		click(login, R.id.login_btn);
		assertToast("密码不能为空");
		type(login, R.id.password, "wrong1");
		click(login, R.id.login_btn);
		assertToast("帐号或密码错误");
		// A failed login must store no token and must leave the screen open.
		assertEquals("", SpUtils.getaccesstoken());
		assertFalse(login.isFinishing());
	}

	@Test
	public void screensCheckInputWithTheAppsMessages() {
		RegisterAct reg = open(RegisterAct.class, null);
		type(reg, R.id.email, "not-an-email");
		click(reg, R.id.login_btn);
		assertToast("邮箱格式不正确");
		type(reg, R.id.email, "rule2@example.com");
		type(reg, R.id.password, "secret1");
		type(reg, R.id.confirm_password, "secret2");
		click(reg, R.id.login_btn);
		assertToast("两次密码输入不一致，请重新输入");
		// The mismatched confirmation stops registration before anything reaches the server.
		assertEquals(null, user("rule2@example.com"));

		CloudLoginAct cloud = open(CloudLoginAct.class, null);
		type(cloud, R.id.email, "rule2@example.com");
		type(cloud, R.id.password, "secret1");
		type(cloud, R.id.cloud, "");
		click(cloud, R.id.login_btn);
		assertToast("域名不能为空");

		FindPWDAct find = open(FindPWDAct.class, null);
		type(find, R.id.email_editext, "rule2");
		click(find, R.id.findpwd_btn);
		assertToast("请输入正确的邮箱地址！");

		ChangePasswordAct change = open(ChangePasswordAct.class, null);
		type(change, R.id.oldpw, "secret1");
		type(change, R.id.newpw, "secret2");
		type(change, R.id.renewpw, "secret3");
		click(change, R.id.changepassword);
		assertToast("两次输入的新密码不一致");

		FeedBackAct fb = open(FeedBackAct.class, null);
		click(fb, R.id.send_feedback);
		assertToast("请输入您的建议，我们会全力为您改进");

		com.telririo.vbuluo.model.User me = new com.telririo.vbuluo.model.User();
		me.setUserId(1);
		me.setNickName("我");
		EditMyProfileAct edit = open(EditMyProfileAct.class,
				intent(EditMyProfileAct.class).putExtra("user", me));
		// "12ab" fails the phone pattern, so the screen stays open.
		type(edit, R.id.phone_tex, "12ab");
		click(edit, R.id.edit_profile_ok_btn);
		assertToast("电话号码不符合规则！");
		assertFalse(edit.isFinishing());
	}

	@Test
	public void loginToPrivateServer() {
		account("cloud@example.com", "secret1");
		String url = server.url();
		// The stored URL and hosts are reset to their defaults, so the asserts below can only pass
		// if the cloud login rewrote them.
		SpUtils.setUrl("");
		WebApi.DOMIAN = "https://www.taskboard.example/board-api";
		WebApi.LOGINDOMIAN = "https://www.taskboard.example/uc2/api/login";
		LoginAct login = open(LoginAct.class, null);
		click(login, R.id.cloudlogin);
		CloudLoginAct cloud = open(CloudLoginAct.class, started(CloudLoginAct.class));
		cloud.findViewById(R.id.cloud).requestFocus();
		type(cloud, R.id.cloud, url);
		cloud.findViewById(R.id.email).requestFocus();
		type(cloud, R.id.email, "cloud@example.com");
		type(cloud, R.id.password, "secret1");
		click(cloud, R.id.login_btn);
		started(TabMainAct.class);
		assertEquals(url, SpUtils.getUrl());
		assertEquals(url + "/vbuluo-api", WebApi.DOMIAN);
		assertEquals(url + "/uc2/api/login", WebApi.LOGINDOMIAN);
		assertEquals(user("cloud@example.com").userId, (int) SpUtils.getUserId());
	}

	@Test
	public void registerMakesTheAccountAndLogsIn() {
		LoginActivity landing = open(LoginActivity.class, null);
		click(landing, R.id.register_btn);
		RegisterAct reg = open(RegisterAct.class, started(RegisterAct.class));
		type(reg, R.id.email, "new@example.com");
		type(reg, R.id.name, "新人");
		type(reg, R.id.password, "secret1");
		type(reg, R.id.confirm_password, "secret1");
		click(reg, R.id.login_btn);
		started(TabMainAct.class);
		Store.User u = user("new@example.com");
		assertEquals("新人", u.nickName);
		// The server holds the lowercase hex MD5 of the password, never the typed text.
		assertEquals(MD5Util.encrypt("secret1"), u.md5Pwd);
		assertEquals(u.userId, (int) SpUtils.getUserId());

		// Registering the same email again is refused and leaves the first account's nickname
		// untouched.
		RegisterAct again = open(RegisterAct.class, null);
		type(again, R.id.email, "new@example.com");
		type(again, R.id.name, "又一个");
		type(again, R.id.password, "secret2");
		type(again, R.id.confirm_password, "secret2");
		click(again, R.id.login_btn);
		assertToast("该账号已被使用");
		assertEquals("新人", user("new@example.com").nickName);
	}

	@Test
	public void forgottenPasswordSendsTheEmail() {
		account("forgot@example.com", "secret1");
		LoginAct login = open(LoginAct.class, null);
		click(login, R.id.forgetpasswordtv);
		FindPWDAct find = open(FindPWDAct.class, started(FindPWDAct.class));
		type(find, R.id.email_editext, "forgot@example.com");
		click(find, R.id.findpwd_btn);
		assertToast("邮件发送成功，请登录邮箱查看");
		// The reset is recorded on the server for that email, and the screen closes after success.
		assertTrue(server.store().passwordResets.contains("forgot@example.com"));
		assertTrue(find.isFinishing());
	}

	@Test
	public void expiredTokenLogsInAgainAndRetries() {
		login("expired@example.com", "secret1");
		String old = SpUtils.getaccesstoken();
		// Only the server side of the token is expired; the device still holds the old value.
		server.expireToken(old);
		// TabMyAct asks for the user with the expired token: 401, getLoginInfo, and the same call again.
		TabMyAct my = open(TabMyAct.class, null);
		assertShows(my, "expired@example.com");
		// A new, unexpired token replacing the old one shows that the screen signed in again and
		// repeated its call.
		assertNotEquals(old, SpUtils.getaccesstoken());
		assertFalse(server.store().tokens.get(SpUtils.getaccesstoken()).expired);
	}

	@Test
	public void changePasswordChecksTheOldOne() {
		login("change@example.com", "secret1");
		SettingAct setting = open(SettingAct.class, null);
		click(setting, R.id.changePassword);
		Intent intent = started(ChangePasswordAct.class);

		ChangePasswordAct wrong = open(ChangePasswordAct.class, intent);
		type(wrong, R.id.oldpw, "nottheone");
		type(wrong, R.id.newpw, "secret2");
		type(wrong, R.id.renewpw, "secret2");
		click(wrong, R.id.changepassword);
		// A wrong old password is rejected by the server, and the password stays unchanged.
		assertToast("修改密码失败");

		ChangePasswordAct change = open(ChangePasswordAct.class, intent);
		type(change, R.id.oldpw, "secret1");
		type(change, R.id.newpw, "secret2");
		type(change, R.id.renewpw, "secret2");
		click(change, R.id.changepassword);
		assertToast("修改密码成功");
		assertEquals(MD5Util.encrypt("secret2"), user("change@example.com").md5Pwd);
		// The device copy of the password is updated to the new MD5 too, so later automatic logins
		// keep working.
		assertEquals(MD5Util.encrypt("secret2"), SpUtils.getUserPwd());

		LoginAct login = open(LoginAct.class, null);
		type(login, R.id.email, "change@example.com");
		type(login, R.id.password, "secret2");
		click(login, R.id.login_btn);
		started(TabMainAct.class);
	}

	@Test
	public void settingsPostPushAndLogOut() {
		login("set@example.com", "secret1");
		SettingAct setting = open(SettingAct.class, null);
		// The push switch posts in the background; the server's device map, keyed by the push
		// token, must turn true.
		click(setting, R.id.swichPullslip);
		assertTrue(waitFor(() -> Boolean.TRUE.equals(user("set@example.com").devices.get(SpUtils.getToken()))));

		click(setting, R.id.logout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		started(LoginAct.class);
		// Logging out turns the device off on the server and clears the token, secret, password
		// and URL on the device.
		assertTrue(waitFor(() -> Boolean.FALSE.equals(user("set@example.com").devices.get(SpUtils.getToken()))));
		assertEquals("", SpUtils.getaccesstoken());
		assertEquals("", SpUtils.getTokensecret());
		assertEquals("", SpUtils.getUserPwd());
		assertEquals("", SpUtils.getUrl());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void switchCommunityShowsUnreadAndSwitches() {
		login("sw@example.com", "secret1");
		Store.User u = user("sw@example.com");
		// A second community is created with the user added as a member, then two notifications
		// for it are sent. This gives it an unread count of 2.
		Store.Community other = server.store().createCommunity("第二部落", account("boss@example.com", "secret1").userId);
		other.members.put(u.userId, 1);
		JsonObject n = new JsonObject();
		n.addProperty("communityId", other.communityId);
		n.addProperty("actionType", 7);
		server.notifyUser(u.userId, n);
		server.notifyUser(u.userId, n);

		TabMainAct main = tabs();
		TabMyAct my = tab(main, R.id.tabMy, TabMainAct.TAB_MY);
		my.findViewById(R.id.swich).performClick();
		SwichCommunityAct sw = open(SwichCommunityAct.class, started(SwichCommunityAct.class));
		assertShows(sw, "第二部落");
		// The unread count appears as text in the list.
		assertTrue(texts(sw).contains("2"));
		ListView list = sw.findViewById(R.id.listview);
		// Row 1 is the second row, which the asserts below expect to be the new community.
		shadowOf(list).performItemClick(1);
		// Switching signs in again through CloudLoginAct, which then opens the tab host and
		// finishes itself.
		CloudLoginAct relogin = open(CloudLoginAct.class, started(CloudLoginAct.class));
		started(TabMainAct.class);
		assertEquals(String.valueOf(other.communityId), SpUtils.getCummunityid());
		// The switch is saved on both sides: the device's community id and the server's latest
		// community for the user.
		assertEquals(other.communityId, u.latestCommunityId);
		assertTrue(relogin.isFinishing());
	}

	@Test
	public void myProfileIsReadAndEditedOnTheServer() throws Exception {
		login("me@example.com", "secret1");
		Store.User u = user("me@example.com");
		// The address is set on the server before the profile opens, so seeing it proves it came
		// from the server.
		u.profile.put("address", "北京");
		TabMainAct main = tabs();
		TabMyAct my = tab(main, R.id.tabMy, TabMainAct.TAB_MY);
		assertShows(my, "me@example.com");
		my.findViewById(R.id.profile).performClick();
		MyProfileAct profile = open(MyProfileAct.class, started(MyProfileAct.class));
		assertShows(profile, "北京");
		assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_profile_btn).getVisibility());
		click(profile, R.id.edit_profile_btn);
		Intent editIntent = started(EditMyProfileAct.class);
		EditMyProfileAct edit = open(EditMyProfileAct.class, editIntent);
		type(edit, R.id.name_tex, "新名字");
		type(edit, R.id.phone_tex, "13912345678");
		click(edit, R.id.edit_profile_ok_btn);
		// Saving runs in the background, so the screen only finishes after the server has
		// answered.
		assertTrue(waitFor(() -> edit.isFinishing()));
		assertEquals("新名字", u.nickName);
		assertEquals("13912345678", u.phone);
		// The profile screen receives 1013 as the result code of a successful edit.
		assertEquals(1013, shadowOf(edit).getResultCode());

		// avatar: album pick, then the system crop hands back the bitmap. The app writes it under the Vbuluo2.0
		// folder it makes on start; Robolectric gives each test its own storage while that path is a static.
		new java.io.File((String) ReflectionHelpers.getStaticField(EditMyProfileAct.class, "targetDir")).mkdirs();
		EditMyProfileAct avatar = open(EditMyProfileAct.class, editIntent);
		click(avatar, R.id.set_avatar_btn);
		// Item 1 of the photo dialog is the album, which fires a PICK intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(avatar).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.PICK", pick.getAction());
		shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(avatar).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap in the "data" extra, and the screen uploads it from
		// there.
		shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertToast("头像修改成功！");
		assertNotNull(u.avatar);
	}

	@Test
	public void accountInfoShowsTheFreeCommunity() {
		login("count@example.com", "secret1");
		TabMyAct my = tab(tabs(), R.id.tabMy, TabMainAct.TAB_MY);
		my.findViewById(R.id.countinfo).performClick();
		CountInfo info = open(CountInfo.class, started(CountInfo.class));
		TextView created = info.findViewById(R.id.createtime);
		// Account data loads in the background, so the creation time is awaited before it is
		// compared.
		assertTrue(waitFor(() -> created.getText().length() > 0));
		// The expected text formats the community's creation time in the device's default time
		// zone, e.g. "2024-01-31 09:05".
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(server.store().communities.get(user("count@example.com").latestCommunityId).createTime)), created.getText().toString());
		assertShows(info, "免费版");
		// A new free community has only its creator as a member and no teams, and the VIP marker
		// is hidden.
		assertEquals("1", ((TextView) info.findViewById(R.id.memberCount)).getText().toString());
		assertEquals("0", ((TextView) info.findViewById(R.id.teamCount)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.vip).getVisibility());
	}

	@Test
	public void contactUsFeedbackAboutAndVersionCheck() {
		login("fb@example.com", "secret1");
		ContactUsAct contact = open(ContactUsAct.class, null);
		click(contact, R.id.feedback);
		FeedBackAct fb = open(FeedBackAct.class, started(FeedBackAct.class));
		type(fb, R.id.fbet, "很好用");
		type(fb, R.id.phone, "13912345678");
		click(fb, R.id.send_feedback);
		assertToast("成功发送，我们将尽快为您改进");
		// The newest feedback is the last entry in the list.
		Store.Feedback f = server.store().feedback.get(server.store().feedback.size() - 1);
		assertEquals("很好用", f.content);
		assertEquals(user("fb@example.com").userId, f.userId);

		click(contact, R.id.contactUs);
		AboutUsAct about = open(AboutUsAct.class, started(AboutUsAct.class));
		assertShows(about, "版本  1.0");

		// The server announces version 2.0 while the app is 1.0, so the check must show an update
		// dialog titled with the new version.
		server.setAppVersion("2.0", "10");
		try {
			click(contact, R.id.vision);
			assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().contains("2.0")));
		} finally {
			// The finally restores the server's version, so later tests never see an update
			// dialog.
			server.setAppVersion("1.0", "10");
		}
	}
}
