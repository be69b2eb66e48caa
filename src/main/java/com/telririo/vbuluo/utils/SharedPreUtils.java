/*
 * Thin wrappers over Android SharedPreferences. Every call looks the file up by name in private
 * mode, and every write uses its own editor and commit, which writes synchronously on the calling
 * thread.
 */
package com.telririo.vbuluo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in a named preferences file: setSharePre(context, fileName, key, value).
 * Missing values read as "", 0 or false.
 */
public class SharedPreUtils {

	private static SharedPreferences sp(Context context, String fileName) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static void setSharePre(Context context, String fileName, String key, String value) {
		sp(context, fileName).edit().putString(key, value).commit();
	}

	/**
	 * Ints and strings share the setter name, but a key must be read back with the getter for the
	 * type it was stored as, or SharedPreferences throws ClassCastException.
	 */
	public static void setSharePre(Context context, String fileName, String key, int value) {
		sp(context, fileName).edit().putInt(key, value).commit();
	}

	public static void setBooleanSharePre(Context context, String fileName, String key, boolean value) {
		sp(context, fileName).edit().putBoolean(key, value).commit();
	}

	public static String getStrSharePre(Context context, String fileName, String key) {
		return sp(context, fileName).getString(key, "");
	}

	public static int getIntSharePre(Context context, String fileName, String key) {
		return sp(context, fileName).getInt(key, 0);
	}

	public static boolean getBooleanSharePre(Context context, String fileName, String key) {
		return sp(context, fileName).getBoolean(key, false);
	}

	/** 清空整个文件 */
	public static void clearSharePre(Context context, String fileName) {
		// Removes every key in fileName, not only those written through this class, so later reads
		// return the defaults.
		sp(context, fileName).edit().clear().commit();
	}
}
