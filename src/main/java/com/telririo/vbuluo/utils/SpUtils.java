/*
 * Reads and writes small values in SharedPreferences through static getters and setters. Most
 * values live in the "login" file. Version, comment and notification data use the "Version",
 * "comment" and "notify" files, all opened through VBuluoApp.getInstance(). The Weibo OAuth token
 * uses its own file, opened through a caller-supplied Context. Each setter opens its file, puts a
 * value and calls commit(), which writes synchronously before returning. Getters fall back to ""
 * or 0 when a key is absent, so a stored empty string or zero looks the same as nothing stored.
 */
package com.telririo.vbuluo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telririo.vbuluo.android.VBuluoApp;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * SpUtils 本地数据存储
 * 
 */
public class SpUtils {

	// 微博登录键值对
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_IN = "expires_in";

	/**
	 * Like every accessor except the three Weibo token methods, this goes through
	 * VBuluoApp.getInstance() rather than a passed Context, so it depends on that call returning a
	 * usable application.
	 */
	public static void setToken(String token) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("token", token);
		editor.commit();
	}

	public static String getToken() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("token", "");
	}

	public static void setAvatar(String avatar) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("avatar", avatar);
		editor.commit();
	}

	public static String getAvatar() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("avatar", "");
	}

	/**
	 * Stored under the key "cid"; getCummunityid reads the same key back and returns "" when it is
	 * unset.
	 */
	public static void setCummunityid(String cid) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("cid", cid);
		editor.commit();
	}

	public static String getCummunityid() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("cid", "");
	}

	public static Integer getCtype() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("ctype", 0);
	}

	// 设置cType
	public static void setCtype(Integer ctype) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("ctype", ctype);
		editor.commit();
	}

	/**
	 * Stored under the plain key "name" in the "login" file; the user name written by
	 * setUserNameData is a separate value in the "notify" file.
	 */
	public static void setCummunityName(String name) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("name", name);
		editor.commit();
	}

	public static String getCummunityName() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("name", "");
	}

	public static Integer getComboId() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("comboId", 0);
	}

	public static void setComboId(Integer num) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("comboId", num);
		editor.commit();
	}

	/**
	 * comboId, uploadType, role, memberCount, teamCount and remainingSum all follow the same int
	 * pattern in "login" and read as 0 when unset.
	 */
	public static Integer getUploadType() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("uploadType", 0);
	}

	public static void setUploadType(Integer num) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("uploadType", num);
		editor.commit();
	}

	public static Integer getRole() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("role", 0);
	}

	// 设置role
	public static void setRole(Integer role) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("role", role);
		editor.commit();
	}

	/**
	 * The creation time is kept exactly as given; nothing here parses or checks its format.
	 */
	public static void setCreateTime(String createtime) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("createTime", createtime);
		editor.commit();
	}

	public static String getCreateTime() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("createTime", "");
	}

	public static Integer getMemberCount() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("memberCount", 0);
	}

	// 设置memberCount
	public static void setMemberCount(Integer num) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("memberCount", num);
		editor.commit();
	}

	public static Integer getTeamCount() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("teamCount", 0);
	}

	// 设置teamCount
	public static void setTeamCount(Integer count) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("teamCount", count);
		editor.commit();
	}

	public static Integer getRemainingSum() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("remainingSum", 0);
	}

	// 设置remainingSum
	public static void setRemainingSum(Integer sum) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("remainingSum", sum);
		editor.commit();
	}

	// 设置expiration
	public static void setExpiration(String expiration) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("expiration", expiration);
		editor.commit();
	}

	public static String getExpiration() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("expiration", "");
	}

	public static void setuserPwd(String pwd) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pwd", pwd);
		editor.commit();
	}

	public static String getUserPwd() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("pwd", "");
	}

	/**
	 * Saves the login under the key "email", which getUserLogin reads back; that shared key is the
	 * only link between the two methods.
	 */
	public static void setuserLogin(String login) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("email", login);
		editor.commit();
	}

	public static String getUrl() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("url", "");
	}

	public static void setUrl(String url) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("url", url);
		editor.commit();
	}

	public static String getUserLogin() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("email", "");
	}

	/**
	 * Stored as an int under "uid"; getUserId returns 0 when nothing is saved, so a caller cannot
	 * tell a saved id of 0 from no id.
	 */
	public static void setuserId(Integer uid) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("uid", uid);
		editor.commit();
	}

	public static Integer getUserId() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt("uid", 0);
	}

	public static void setTokensecret(String tokensecret) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("tokensecret", tokensecret);
		editor.commit();
	}

	public static String getTokensecret() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("tokensecret", "");
	}

	/**
	 * This "accesstoken" value in the "login" file is independent of the Weibo token written by
	 * writeAccessToken.
	 */
	public static void setaccesstoken(String accesstoken) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("accesstoken", accesstoken);
		editor.commit();
	}

	public static String getaccesstoken() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString("accesstoken", "");
	}

	/**
	 * Puts an int under any key in the "login" file. If a key such as "token" already holds a
	 * String, the matching getString throws ClassCastException; writing a String through
	 * setloginInfo over an int key breaks the int getters the same way.
	 */
	public static void setScreen(String key, int value) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Returns 0 for a key that was never written.
	 */
	public static int getScreen(String key) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	/**
	 * The only boolean in the "login" file; getKuaiJie returns false until it is set.
	 */
	public static void setKuaiJie(boolean kuaijie) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("kuaijie", kuaijie);
		editor.commit();
	}

	public static boolean getKuaiJie() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getBoolean("kuaijie", false);
	}

	/**
	 * Generic string access to the "login" file. With the key "token" or "email", it reads and
	 * writes the same values as setToken/getToken and setuserLogin/getUserLogin.
	 */
	public static void setloginInfo(String key, String value) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getloginInfo(String key) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"login", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * Values go to a separate "Version" file, so the same key in "login" or "comment" holds a
	 * different value.
	 */
	public static void setVersionData(String key, String value) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"Version", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getVersionData(String key) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"Version", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	/**
	 * Uses its own "comment" file with caller-chosen keys; a missing key reads as "".
	 */
	public static void setcommentData(String key, String value) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"comment", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getcommentData(String key) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"comment", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void setNoticeData(String ver) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("noticever", ver);
		editor.commit();
	}

	/**
	 * Unlike the other string getters, this one defaults to "0" rather than "" when no version is
	 * saved.
	 */
	public static String getNoticeData() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getString("noticever", "0");
	}

	/**
	 * A value of -1 means leave that counter as it is. For example, setNotifyData(3, -1, -1, -1,
	 * 0) writes andsoremind = 3 and msg = 0 and keeps the other three stored values. All writes go
	 * out together in the single commit at the end.
	 */
	public static void setNotifyData(int andsoremind, int atremind,
			int shareremind, int commentremind, int msg) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (andsoremind != -1) {
			editor.putInt("andsoremind", andsoremind);
		}
		if (atremind != -1) {
			editor.putInt("atremind", atremind);
		}
		if (shareremind != -1) {
			editor.putInt("shareremind", shareremind);
		}
		if (commentremind != -1) {
			editor.putInt("commentremind", commentremind);
		}
		if (msg != -1) {
			editor.putInt("msg", msg);
		}
		editor.commit();
	}

	/**
	 * Each counter getter returns 0 when the counter was never written, including when every
	 * setNotifyData call has skipped it with -1.
	 */
	public static int getAndsoNotifyDataRemind() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("andsoremind", 0);
	}

	public static int getATNotifyDataRemind() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("atremind", 0);
	}

	public static int getSHARENotifyDataRemind() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("shareremind", 0);
	}

	public static int getCOMMENTNotifyDataRemind() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("commentremind", 0);
	}

	public static int getNotifyDataMsg() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("msg", 0);
	}

	/**
	 * The user name is kept in the "notify" file, not in "login".
	 */
	public static void setUserNameData(String username) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("username", username);
		editor.commit();
	}

	public static String getUserName() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getString("username", "");
	}

	public static void setCLogo(String logo) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("logo", logo);
		editor.commit();
	}

	public static String getCLogo() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getString("logo", "");
	}

	/**
	 * setVersion and setVDay write version_info and version_day into "notify", apart from the
	 * "Version" file used by setVersionData.
	 */
	public static void setVersion(String ver) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version_info", ver);
		editor.commit();
	}

	public static String getVersion() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getString("version_info", "");
	}

	public static void setVDay(int vday) {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("version_day", vday);
		editor.commit();
	}

	/**
	 * Returns 0 until setVDay has run.
	 */
	public static int getVDay() {
		SharedPreferences sp = VBuluoApp.getInstance().getSharedPreferences(
				"notify", Context.MODE_PRIVATE);
		return sp.getInt("version_day", 0);
	}

	/**
	 * 保存授权信息。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @param token
	 *            Oauth2AccessToken 对象
	 */
	public static void writeAccessToken(Context context,
			Oauth2AccessToken token) {
		// A null context or token leaves any stored token untouched rather than clearing it.
		if (null == context || null == token) {
			return;
		}

		// Opened through the caller's Context, not VBuluoApp. The uid, access token and expiry
		// time are saved together in one commit.
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
		editor.commit();
	}

	/**
	 * 读取 Oauth2AccessToken。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 返回 Token 对象
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		if (null == context) {
			return null;
		}

		// For a non-null context, a token object is always returned. With nothing saved, it
		// carries an empty uid and token and an expiry of 0, so a null check alone does not show
		// whether a token was saved.
		Oauth2AccessToken token = new Oauth2AccessToken();
		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
		return token;
	}

	/**
	 * 清空 SharedPreferences 中 Token 信息。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 */
	public static void clear(Context context) {
		if (null == context) {
			return;
		}

		SharedPreferences pref = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in the Weibo file only; the "login" file, including its own
		// "accesstoken" and "tokensecret" values, is untouched.
		editor.clear();
		editor.commit();
	}
}
