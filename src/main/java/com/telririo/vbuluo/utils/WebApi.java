package com.telririo.vbuluo.utils;

/**
 * Addresses of the server. The built-in values point at the default domain; StartActivity,
 * CloudLoginAct and SettingAct reassign the host fields from the stored server URL, so callers
 * build every endpoint at call time (e.g. DOMIAN + "/team/list").
 */
public class WebApi {
	// 服务器地址（可由登录时填写的服务器地址替换）
	public static String VBULUO_DOMIAN = "https://www.taskboard.example";
	public static String NOTE_RES_VBULUO_DOMIAN = "https://www.taskboard.example";
	public static String NOTE_RES_DOMIAN = "https://www.taskboard.example/board-api";
	public static String DOMIAN = "https://www.taskboard.example/board-api";
	public static String DOMIAN_V4 = "https://www.taskboard.example/board-api-v4";
	public static String USER_ICON_HOST = "https://www.taskboard.example/avatar";
	public static String LOGINDOMIAN = "https://www.taskboard.example/uc2/api/login";
	public static String DOMIANUC = "https://www.taskboard.example/uc2";
	public static String WEBSOCKETURL = "ws://www.taskboard.example/tabula-router/servlet/routerWebSocketServlet";

	// 版本更新（下载服务器，不随服务器地址改变）
	/** 版本信息XML：filename, filetype, version, description */
	public static String INFOFILE = Setting.APKDOWNLOADURL + Setting.APKVERSIONNAME;
	/** 最低版本XML：android 为去掉点号的最低版本号 */
	public static String MUSTUPDATEFILE = Setting.APKDOWNLOADURL + "Vbuluo_2.0_mustupdate.xml";
	/** 新版本安装包下载地址 */
	public static String DOWN_URL = Setting.APKDOWNLOADURL + "Vbuluo_2.0.apk";
	/** 是否为强制更新 */
	public static boolean MUSUPDATE = false;
}
