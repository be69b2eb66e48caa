package com.telririo.vbuluo.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telririo.vbuluo.server.ReplacementServer;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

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

	/** Registers an account on the server and logs in with the app's own login call. */
	protected void login(String email, String password) {
		if (server.store().userByEmail(email) == null) {
			server.store().register(email, MD5Util.encrypt(password), email.substring(0, email.indexOf('@')));
		}
		SpUtils.setuserLogin(email);
		SpUtils.setuserPwd(MD5Util.encrypt(password));
		LoginAct.getLoginInfo(VBuluoApp.getInstance());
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
}
