/*
 * Keeps app-wide static lists of activities and of names, reached through a lazily created
 * singleton whose methods append to, remove from and search them. The lists are parallel:
 * removeActivity drops the same index from both, so each addActivity must be paired with an
 * addName in matching order.
 */
package com.telririo.vbuluo.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BenchAppManager extends Application {

	private static BenchAppManager instance = null;
	public static List<Activity> activityList = new ArrayList<Activity>();
	public static List<String> activityNameList = new ArrayList<String>();

	private BenchAppManager() {

	}

	public static BenchAppManager getInstance() {
		if (instance == null) {
			instance = new BenchAppManager();
			return instance;
		}
		return instance;
	}
	// 添加Activity
	public void addActivity(Activity activity) {
		activityList.add(activity);
		Log.v("actAdded", activity.toString());
	}

	public void addName(String actName) {
		activityNameList.add(actName);
	}

	// 删除Activity
	public void removeActivity(int position) {
		activityList.remove(position);
		activityNameList.remove(position);

	}

	public int getActivityPosition(String name) {
		int position = 0;
		for (int i = 0; i < activityNameList.size(); i++) {
			// No match returns 0, the same as a match at index 0; with duplicate names the first
			// one wins.
			if (activityNameList.get(i).equals(name)) {
				position = i;
				break;
			}
		}
		return position;

	}
}
