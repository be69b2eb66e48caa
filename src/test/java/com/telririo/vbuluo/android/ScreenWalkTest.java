package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telririo.vbuluo.utils.SpUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A phone of 360 by 740 dp, drawn for real: the ways in from the first screen are taken by touch, and each
 * control passed on the way must have a size, lie on the screen and be the view that a finger there reaches.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest extends AppTestBase {

	@Test
	public void theScreensNearTheStartAreReachedByTouch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SpUtils.setKuaiJie(true);
		account("walker@example.com", "secret1");
		open(StartActivity.class, null);

		LoginActivity landing = open(LoginActivity.class, started(LoginActivity.class));
		touch(landing, R.id.register_btn);
		RegisterAct register = open(RegisterAct.class, started(RegisterAct.class));
		shown(register, R.id.name, R.id.email, R.id.password, R.id.confirm_password, R.id.login_btn);
		touch(register, R.id.back_lin);
		assertEquals("com.telririo.tribe.android.LOGIN", nextStarted().getAction());

		touch(open(LoginActivity.class, null), R.id.login);
		LoginAct login = open(LoginAct.class, started(LoginAct.class));
		shown(login, R.id.email, R.id.password, R.id.login_button_default, R.id.qq_login_btn);
		touch(login, R.id.forgetpasswordtv);
		shown(open(FindPWDAct.class, started(FindPWDAct.class)), R.id.email_editext, R.id.findpwd_btn, R.id.back_lin);
		touch(login, R.id.cloudlogin);
		shown(open(CloudLoginAct.class, started(CloudLoginAct.class)), R.id.email, R.id.password, R.id.cloud, R.id.login_btn, R.id.back_lin);
		touch(login, R.id.back_lin);
		assertEquals("com.telririo.tribe.android.LOGIN", nextStarted().getAction());
		type(login, R.id.email, "walker@example.com");
		type(login, R.id.password, "secret1");
		touch(login, R.id.login_btn);
		TabMainAct main = open(TabMainAct.class, started(TabMainAct.class));

		// the task tab: a new task's fields, the view choices, then the notes and teams pages
		BenchViewPagerAct bench = (BenchViewPagerAct) main.getLocalActivityManager().getActivity(TabMainAct.TAB_TASK);
		Activity calendar = bench.getLocalActivityManager().getActivity("BenchTaskCalView");
		touch(calendar, R.id.add_task_btn);
		shown(calendar, R.id.task_name_field, R.id.create_task_confirm);
		touch(calendar, R.id.create_task_cancel);
		touch(bench, R.id.text1);
		for (int id : new int[] { R.id.list_mode_tex, R.id.calendar_mode_tex, R.id.board_mode_tex }) {
			reachable(popup().getContentView().findViewById(id));
		}
		popup().dismiss();
		touch(bench, R.id.text2);
		touch(bench.getLocalActivityManager().getActivity("BenchNotes"), R.id.create_note_btn);
		shown(open(CreateBenchNoteAct.class, started(CreateBenchNoteAct.class)), R.id.back_lin, R.id.title_et, R.id.content_et,
				R.id.save_note_btn, R.id.save_to_draft_btn, R.id.create_camere_btn, R.id.create_photo_btn, R.id.create_audio_btn);
		touch(bench, R.id.text3);

		touch(main, R.id.tabMessage);
		Activity messages = main.getLocalActivityManager().getActivity(TabMainAct.TAB_MESSAGE);
		touch(messages, R.id.other_comments);
		touch(messages, R.id.comments_to_me);

		touch(main, R.id.tabTeam);
		touch(main.getLocalActivityManager().getActivity(TabMainAct.TAB_TEAM), R.id.all_team_list_btn);
		TabTeamAct teams = open(TabTeamAct.class, started(TabTeamAct.class));
		touch(teams, R.id.createboard);
		shown(teams, R.id.et_name, R.id.privacy, R.id.confirm, R.id.cancle);

		// the my tab: each of its buttons opens its screen, whose controls are shown
		touch(main, R.id.tabMy);
		Activity my = main.getLocalActivityManager().getActivity(TabMainAct.TAB_MY);
		touch(my, R.id.profile);
		shown(open(MyProfileAct.class, started(MyProfileAct.class)), R.id.back_lin);
		touch(my, R.id.setting);
		shown(open(SettingAct.class, started(SettingAct.class)), R.id.back_lin, R.id.logout, R.id.changePassword, R.id.swichPullslip);
		touch(my, R.id.aboutus);
		shown(open(ContactUsAct.class, started(ContactUsAct.class)), R.id.back_lin, R.id.feedback, R.id.contactUs, R.id.vision);
		touch(my, R.id.countinfo);
		shown(open(CountInfo.class, started(CountInfo.class)), R.id.back_lin);
		touch(my, R.id.contacts_btn);
		shown(open(ContactsAct.class, started(ContactsAct.class)), R.id.back_lin, R.id.linkman_info_edit, R.id.contacts_invite_btn);
		touch(my, R.id.swich);
		SwichCommunityAct communities = open(SwichCommunityAct.class, started(SwichCommunityAct.class));
		shown(communities, R.id.back_lin);
		assertShows(communities, "walker的V部落");
	}

	// ---- a finger on the screen ----

	/** Asserts that each view of the activity has a size, lies on the screen and is the one a finger there reaches. */
	static void shown(Activity a, int... ids) {
		settle(a.getWindow().getDecorView().getRootView());
		for (int id : ids) {
			reachable(a.findViewById(id));
		}
	}

	/** A finger's tap at the middle of the view, given to the window as a whole; the main looper runs after it. */
	static void touch(Activity a, int id) {
		touch(a.findViewById(id));
	}

	static void touch(View v) {
		View root = v.getRootView();
		settle(root);
		int[] at = reachable(v);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
		settle(root);
	}

	/** Posted work is done and frames of the window are drawn, for most of a second (scrolls move as they draw). */
	private static void settle(View root) {
		Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		for (int k = 0; k < 8; k++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			root.draw(new Canvas(frame));
		}
	}

	/** The view's middle in its window, once the view is seen to be shown there with a size and on top. */
	private static int[] reachable(View v) {
		String name = name(v);
		assertTrue(name + " not shown", v.isShown());
		assertTrue(name + " is " + v.getWidth() + " by " + v.getHeight() + " px", v.getWidth() > 0 && v.getHeight() > 0);
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = v.getRootView();
		int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
		assertTrue(name + " at " + x + "," + y + " is off the screen of " + root.getWidth() + " by " + root.getHeight(),
				x >= 0 && y >= 0 && x < root.getWidth() && y < root.getHeight());
		View top = topAt(root, x, y);
		for (View p = top; p != v; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			assertTrue(name + " is under " + name(top), p != null);
		}
		return new int[] { x, y };
	}

	/** The view drawn last at this point of the window. */
	private static View topAt(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		if (v.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) {
			return null;
		}
		if (v instanceof ViewGroup) {
			for (int k = ((ViewGroup) v).getChildCount() - 1; k >= 0; k--) {
				View top = topAt(((ViewGroup) v).getChildAt(k), x, y);
				if (top != null) {
					return top;
				}
			}
		}
		return v;
	}

	private static String name(View v) {
		return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
	}
}
