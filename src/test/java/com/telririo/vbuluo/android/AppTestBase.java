package com.telririo.vbuluo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telririo.vbuluo.server.ReplacementServer;
import com.telririo.vbuluo.server.Store;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the app against the replacement server, started once on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ReplacementServer server;

	@Before
	public void pointAtServer() throws Exception {
		if (server == null) {
			server = ReplacementServer.launch(0);
		}
		pointAt(server.url());
	}

	/** The app's own setting, applied to WebApi as StartActivity does; the version files too. */
	public static void pointAt(String url) {
		SpUtils.setUrl(url);
		WebApi.VBULUO_DOMIAN = url;
		WebApi.NOTE_RES_VBULUO_DOMIAN = url;
		WebApi.NOTE_RES_DOMIAN = url + "/vbuluo-api";
		WebApi.WEBSOCKETURL = "ws://" + url.replaceFirst(".*://", "") + "/tabula-router/servlet/routerWebSocketServlet";
		WebApi.DOMIAN = url + "/vbuluo-api";
		WebApi.DOMIAN_V4 = url + "/vbuluo-api-v4";
		WebApi.USER_ICON_HOST = url + "/avatar";
		WebApi.LOGINDOMIAN = url + "/uc2/api/login";
		WebApi.DOMIANUC = url + "/uc2";
		WebApi.INFOFILE = url + "/download/android/Vbuluo_2.0.xml";
		WebApi.MUSTUPDATEFILE = url + "/download/android/Vbuluo_2.0_mustupdate.xml";
	}

	/** The account of this email on the server, registered (nickname: the name before @) if it has none. */
	protected static Store.User account(String email, String password) {
		Store.User u = server.store().userByEmail(email);
		return u != null ? u : server.store().register(email, MD5Util.encrypt(password), email.substring(0, email.indexOf('@')));
	}

	/** Registers an account on the server and logs in with the app's own login call; returns the account. */
	protected Store.User login(String email, String password) {
		account(email, password);
		SpUtils.setuserLogin(email);
		SpUtils.setuserPwd(MD5Util.encrypt(password));
		LoginAct.getLoginInfo(VBuluoApp.getInstance());
		return server.store().userByEmail(email);
	}

	/** Runs the main looper until the condition holds (background requests post their results there). */
	public static boolean waitFor(Condition condition) {
		long end = System.currentTimeMillis() + Long.getLong("waitMs", 8000);
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// the server answers under its own lock: read what it stored under the same lock
			synchronized (server != null ? server : AppTestBase.class) {
				if (condition.holds()) {
					return true;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	public interface Condition {
		boolean holds();
	}

	/** waitFor, with the main looper's clock moving on too (frames, delayed posts fall due). */
	protected static boolean waitClock(Condition condition) {
		return waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return condition.holds();
		});
	}

	// ---- screens ----

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static Intent intent(Class<?> cls) {
		return new Intent(app(), cls);
	}

	/** Builds the activity with the intent (null: a plain one), set up to resumed. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? intent(cls) : intent.setClass(app(), cls)).setup().get();
	}

	/** TabMainAct's tab icon tapped; the tab's child activity. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(TabMainAct main, int icon, String tag) {
		main.findViewById(icon).performClick();
		ShadowLooper.idleMainLooper();
		return (T) main.getLocalActivityManager().getActivity(tag);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The activity started last (by any screen), once there is one; it is used up. */
	protected static Intent nextStarted() {
		Intent[] next = new Intent[1];
		assertTrue("nothing started", waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null));
		return next[0];
	}

	/**
	 * Runs the main looper, its clock moving on, until an activity of the class is started; returns the newest such
	 * intent. What was started up to then is used up, so a later call sees only what starts after.
	 */
	protected static Intent started(Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		assertTrue(cls.getSimpleName() + " not started", waitClock(() -> {
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) { // newest first
				if (found[0] == null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** Opens the activity started last, which must be of this class. */
	protected static <T extends Activity> T follow(Class<T> cls) {
		Intent i = nextStarted();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return open(cls, i);
	}

	/** Hands a finished screen's result to the activity that started it for a result. */
	protected static void back(Activity caller, Activity screen) {
		assertTrue(screen + " still open", waitFor(screen::isFinishing));
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	protected static void assertToast(String text) {
		assertTrue("no toast " + text + " (last: " + ShadowToast.getTextOfLatestToast() + ")",
				waitClock(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	protected static PopupWindow popup() {
		return shadowOf(app()).getLatestPopupWindow();
	}

	protected static void clickPopup(int id) {
		popup().getContentView().findViewById(id).performClick();
	}

	protected static void confirmDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** A finger pulling the view down (dy > 0) or up (dy < 0); the main looper runs once after it. */
	protected static void pull(View v, int dy) {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 200, 200 + dy / 4, 200 + dy / 2, 200 + dy };
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int k = 1; k < ys.length; k++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, 100, ys[k], 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, ys[3], 0));
		waitFor(() -> true);
	}

	/** The texts an activity shows, in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected static void assertShows(Activity activity, String text) {
		assertTrue(text + " not in " + texts(activity), waitFor(() -> texts(activity).contains(text)));
	}

	/** The visible view below v showing exactly this text (typed text in an EditText does not count). */
	protected static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && !(v instanceof EditText) && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = find(((ViewGroup) v).getChildAt(k), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** The view showing exactly this text (once it shows). */
	protected static View view(Activity a, String text) {
		View[] v = new View[1];
		assertTrue(text + " not in " + texts(a), waitFor(() -> (v[0] = find(a.getWindow().getDecorView(), text)) != null));
		return v[0];
	}

	/** Clicks the view showing the text, or its nearest clickable parent, or the list row holding it. */
	protected static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue(text + " not in " + texts(a), v != null);
		for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
			if (at.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) at.getParent();
				int pos = list.getPositionForView(at);
				list.performItemClick(at, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (at.hasOnClickListeners()) {
				at.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to click at " + text);
	}

	// ---- the device's content providers ----

	/** A provider that answers queries only (each subclass its own); it stores nothing. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The gallery's part: a picked image's file path, as MediaStore answers it (the DATA column). */
	public static class Gallery extends QueryProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}
	}
}
