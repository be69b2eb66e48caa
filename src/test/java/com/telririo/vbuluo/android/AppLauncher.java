package com.telririo.vbuluo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.telririo.vbuluo.server.ReplacementServer;
import com.telririo.vbuluo.utils.MD5Util;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Launches the app in Robolectric against the replacement server, doing the host's part only: stores the
 * server URL through the app's own setting, builds StartActivity, runs its looper, follows each started
 * activity and prints its name and the texts it shows; with -Dlogin it logs in on the login screens as a user
 * would. Not a test (surefire's pattern skips it): run it with
 * {@code mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}, options -Dserver=URL (else
 * a server is started here), -Dlogin=email:password (log in first), -Dsteps=N (default 6), -DstepMs=ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		String url = System.getProperty("server", "");
		ReplacementServer server = null;
		if (url.isEmpty()) {
			server = ReplacementServer.launch(0);
			url = server.url();
		}
		System.out.println("[launcher] server " + url);
		Application app = RuntimeEnvironment.getApplication();
		// the device: a mounted SD card; the shortcut flag the app sets on its first start
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SpUtils.setKuaiJie(true);
		// the app's own server setting (what CloudLoginAct stores); StartActivity applies it to WebApi
		SpUtils.setUrl(url);
		WebApi.INFOFILE = url + "/download/android/Vbuluo_2.0.xml";
		WebApi.MUSTUPDATEFILE = url + "/download/android/Vbuluo_2.0_mustupdate.xml";

		String login = System.getProperty("login", "");
		String email = login.replaceAll(":.*", ""), pwd = login.replaceAll("^[^:]*:?", "");
		if (server != null && !login.isEmpty() && server.store().userByEmail(email) == null) {
			server.store().register(email, MD5Util.encrypt(pwd), email.replaceAll("@.*", ""));
			System.out.println("[launcher] made the account " + email + " on the server");
		}

		Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		int steps = Integer.getInteger("steps", 6);
		for (int step = 1; activity != null; step++) {
			Intent next = settle(app, Long.getLong("stepMs", 3000));
			List<String> texts = AppTestBase.texts(activity);
			System.out.println("[launcher] " + step + ". " + activity.getClass().getSimpleName() + " shows "
					+ (texts.size() <= 40 ? texts : texts.subList(0, 40) + " and " + (texts.size() - 40) + " more"));
			if (next == null && !login.isEmpty()) {
				// the user's part, with -Dlogin: 登录 on the landing screen, then the login form
				if (activity instanceof LoginActivity) {
					activity.findViewById(R.id.login).performClick();
					System.out.println("[launcher]    taps 登录");
				} else if (activity instanceof LoginAct) {
					((TextView) activity.findViewById(R.id.email)).setText(email);
					((TextView) activity.findViewById(R.id.password)).setText(pwd);
					activity.findViewById(R.id.login_btn).performClick();
					System.out.println("[launcher]    types " + email + " and its password, taps 登录");
				}
				next = settle(app, Long.getLong("stepMs", 3000));
			}
			activity = null;
			if (next == null || step >= steps) {
				break;
			}
			if (next.getComponent() == null) {
				System.out.println("[launcher] then " + next.getAction() + " (no activity of this app)");
				break;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			try {
				activity = Robolectric.buildActivity(cls, next).setup().get();
			} catch (RuntimeException e) {
				Throwable cause = e;
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				System.out.println("[launcher] " + (step + 1) + ". " + cls.getSimpleName() + " failed to start: " + cause);
				throw e;
			}
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper (its clock moving on) until an activity is started or the time is up. */
	private static Intent settle(Application app, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				ShadowLooper.idleMainLooper();
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}
}
