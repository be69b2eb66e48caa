package com.telririo.vbuluo.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens so that logout, a forced update or a community switch can close them all,
 * and the main tab host (addActivity) so that tab pages can reach it by name.
 */
public class TabUtil {

	/** 切换社区后回到登录页时自动重新登录 */
	public static boolean swichCommunity = false;

	private static final List<Activity> activitys = new ArrayList<Activity>();
	private static Activity tabActivity = null;

	/** 记录一个页面，finishActivity 时一起关闭 */
	public static synchronized void addActivitys(Activity activity) {
		for (int i = activitys.size() - 1; i >= 0; i--) {
			if (activitys.get(i).isFinishing()) {
				activitys.remove(i);
			}
		}
		if (!activitys.contains(activity)) {
			activitys.add(activity);
		}
	}

	/** 记录主页（TabMainAct） */
	public static synchronized void addActivity(Activity activity) {
		tabActivity = activity;
	}

	/** 去掉之前记录的主页 */
	public static synchronized void removeActivity() {
		tabActivity = null;
	}

	/** 按类名取主页，如 "TabMainAct"；没有时为 null */
	public static synchronized Task getActivityByName(String name) {
		if (tabActivity != null && tabActivity.getClass().getSimpleName().equals(name)
				&& tabActivity instanceof Task) {
			return (Task) tabActivity;
		}
		return null;
	}

	/** 关闭所有记录的页面 */
	public static synchronized void finishActivity() {
		for (Activity activity : activitys) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activitys.clear();
		if (tabActivity != null) {
			tabActivity.finish();
			tabActivity = null;
		}
	}
}
