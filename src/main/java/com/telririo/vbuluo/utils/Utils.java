/*
 * Helpers shared by the screens. Several of them write their results into static Setting fields
 * (screen size and density, whether a given package is installed) for other code to read later.
 * The attachment helpers create their folder under the external storage root as a side effect, and
 * the validators trim their input before matching it against precompiled patterns.
 */
package com.telririo.vbuluo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {

	private static final String TAG = "vbuluo";
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	// 手机号（11位，1开头）或固定电话（区号可带“-”）
	private static final Pattern PHONE = Pattern.compile("^(1\\d{10}|0\\d{2,3}-?\\d{7,8})$");

	/** 调试输出 */
	public static void showMsg(Object msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/** 记录屏幕宽、高和密度（Setting.disW / disH / disD） */
	public static void setBaseInfo(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Setting.disW = dm.widthPixels;
		Setting.disH = dm.heightPixels;
		Setting.disD = dm.density;
	}

	/** 创建目录（含上级目录） */
	public static void createSDCardDir(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/** 卡片或笔记的附件目录：外部存储/Vbuluo2.0/attachment/{id}，不带结尾的“/” */
	public static String generateAttachmentPathFolder(int id) {
		String folder = Environment.getExternalStorageDirectory().getPath()
				+ Setting.ATTACHMENT_DIR_NAME + id;
		// This runs on every lookup, so generateAttachmentPath also creates the folder.
		createSDCardDir(folder);
		return folder;
	}

	/** 附件目录下的文件路径 */
	public static String generateAttachmentPath(int id, String fileName) {
		return generateAttachmentPathFolder(id) + "/" + fileName;
	}

	/** 拼音的首字母（大写）作为通讯录分组，非字母为“#” */
	public static String getAlpha(String str) {
		if (str == null || str.trim().length() == 0) {
			return "#";
		}
		// Only the first non-space character counts: " zhang" gives "Z", while "3d" and "张" give
		// "#".
		char c = Character.toUpperCase(str.trim().charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	public static boolean checkMail(String mail) {
		return mail != null && MAIL.matcher(mail.trim()).matches();
	}

	public static boolean isPhoneNumberValid(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}

	/** 是否安装了微信，结果也记在 Setting.wx */
	public static boolean checkwx(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
			Setting.wx = true;
		} catch (PackageManager.NameNotFoundException e) {
			Setting.wx = false;
		}
		return Setting.wx;
	}

	/** 解析形如 [{"社区id":未读数}, ...] 的JSON数组；空串返回null */
	public static List<Map<String, Integer>> JSONToList(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		// The anonymous TypeToken subclass keeps the generic element type for Gson, so [{"12":3}]
		// gives one map from "12" to 3.
		return JsonTools.gson.fromJson(json, new TypeToken<List<Map<String, Integer>>>() {
		}.getType());
	}
}
