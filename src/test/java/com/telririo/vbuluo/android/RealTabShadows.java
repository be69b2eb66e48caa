package com.telririo.vbuluo.android;

import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/** Pass-through shadows: replace Robolectric's fake ShadowTabActivity/ShadowTabHost/ShadowTabSpec so real framework code runs. */
@SuppressWarnings("deprecation")
public final class RealTabShadows {
	private RealTabShadows() {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/**
	 * ShadowActivity answers getParent() from a field of its own that only a test sets, so a child of a TabActivity or
	 * ActivityGroup got null; this answers the parent the framework attached, as a device does.
	 */
	@Implements(android.app.Activity.class)
	public static class RealActivityParent extends org.robolectric.shadows.ShadowActivity {
		@org.robolectric.annotation.RealObject private android.app.Activity real;

		@org.robolectric.annotation.Implementation
		@Override
		protected android.app.Activity getParent() {
			android.app.Activity set = super.getParent();
			return set != null ? set : (android.app.Activity) org.robolectric.util.ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** API 35 ActivityThread.performLaunchActivity asks IPackageManager.getSdkSandboxPackageName(), which Robolectric does not implement. */
	@Implements(value = android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@org.robolectric.annotation.Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
			return false;
		}
	}
}
