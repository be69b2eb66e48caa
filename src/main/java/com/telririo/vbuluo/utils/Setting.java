/*
 * Holds app-wide constants: the database name and version, text length limits, tab bar heights,
 * download and API addresses, a broadcast action, request codes for activity results, attachment
 * source types and storage directory paths. A few fields are plain mutable statics (isToMission,
 * isTabTeam, wx and the disH/disW/disD screen metrics) that act as process-wide shared state. Any
 * code can read or overwrite them, and nothing here persists them, so they return to their initial
 * values whenever the process restarts.
 */
package com.telririo.vbuluo.utils;

/**
 * 设置类
 */
public class Setting {
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";// 微信ID
	public static final String DBNAME = "vbuluo2"; // 定义数据库名字
	public static final int DBVERSION = 231; // 数据库版本
	/**
	 * Not final, so the flag is read and written at run time; it starts as false on every process
	 * start.
	 */
	public static boolean isToMission = false; //首页直接点击小卡片，跳转到看板（true），直接点击创建小卡片（false）
	public static boolean isTabTeam = false; //首次登陆判断是否有群组（true）创建群组（false），登录后看板显示的是创建群组界面，还是开始界面
	/**
	 * 屏幕宽高
	 */
	public static int disH = 0;
	/**
	 * The width and height start at 0 and the density at 0.0f until some code assigns them, so any
	 * code that sizes views from them before that sees zero.
	 */
	public static int disW = 0;
	public static float disD = 0.0f;
	/**
	 * 内容最大长度
	 */
	public static final int EDITTEXT_LENGTH1000 = 1000;
	public static final int EDITTEXT_LENGTH300 = 300;
	public static final int EDITTEXT_LENGTH5000 = 5000;
	public static boolean wx = false; // 微信是否安装
	public static final String APKVERSIONNAME = "Vbuluo_2.0.xml"; // 版本更新命名
	/**
	 * Base download folder; DOWN_URL_1 points at a file under the same folder, so moving the host
	 * means changing both strings.
	 */
	public static final String APKDOWNLOADURL = "http://download.example/download/android/";
	public static final String TABMESSAGEACTION = "com.telririo.vbuluo.TabMessageAct.tabMessageAction"; // 消息提醒
	public static final String APP_1 = "微部落2.0";
	public static final String DOWN_URL_1 = "http://download.example/download/android/VBuluoEnterprise.apk"; // 下载的App地址下载用
	public static final String DOWN_FILE_1 = "是否下载【微部落2.0】";
	// 高度包括通知
	public static final int BOTTOMTABHEIGHT = 52; // 底部菜单
	public static final int TOPTABHEIGHT = 48; // 顶部菜单
	// API地址
	public static final String GETCARDURL = "http://test-api.example/vbuluo-api/card/";
	public static final String GETCHECKLISTURL = "http://test-api.example/vbuluo-api/sim/card/checklist";
	public static final String GETNOTESLISTURL = "http://test-api.example/vbuluo-api/sim/note/note";
	public static final String GETNOTEATTACHMENTURL = "http://test-api.example/vbuluo-api/sim/note/attachment";
	public static final String GETTASKLISTURL = "http://test-api.example/vbuluo-api/card/all";
	public static final String GETTEAMLISTURL = "http://test-api.example/vbuluo-api/sim/team/list";
	
	/**
	 * 记录SetttingActivity，onActivityResult的requestCode值
	 */
	
	public static final int SETTINGCLOCKRESULT=1000;//ClockActivity클릭시전환code

	public static final int SETTINGMEMBERRESULT=1001;//CalendarActivity、TaskMoreSettingActivity成员클릭시전환code
	public static final int SETTINGCKLISTRESULT=1002;//클릭CardActivity时ckListBtn时전환code
	public static final int SETTINGTASKRESULT=1003;//클릭CardActivity时taskBtn时전환code
	public static final int SETTINGTEAMRESULT=1004;//클릭TaskmoreSettingActivity时teamBtn时전환code
	public static final int SETTINGADDTASKRESULT=1005;//CardActivity的taskFlag为1时cancelBtn전환code
	public static final int SETTINGCLOSETASKRESULT=1006;//CardActivity的taskFlag为0时cancelBtn전환code
	public static final int SETTINGCALENDARCLOCKRESULT=1007;//클릭CalendarActivity시간按钮时전환code
	public static final int SETTING_OPERT_LINK_NOTE_RESULT=1008;//主界面操作
	public static final int SETTING_LINK_CARD_LEBAL_RESULT=1009;
	public static final int SETTING_LINK_CARD_NOTE_RESULT=1010;
	public static final int SETTING_LINK_CARD_ATTACH_RESULT=1011;
	public static final int SETTING_CALENDAR_END_CLOCK_RESULT=1012;//클릭CalendarActivity时종료及期限按钮时전환code
	public static final int SETTING_MY_PROFILE=1013;
	public static final int SETTING_MY_PROFILE_TO_TABMY=1014;
	public static final int SETTING_TBT_RESULT=1015;
	public static final int SETTING_ADDNEWNOTE_RESULT=1017;
	public static final int EDIT_NOTE_RESULT=1018;
	public static final int SETTING_REMIND_CLOCK_RESULT=1019;
	public static final int SETTING_SUBSCRIBE_MEMBERRESULT=1020;
	public static final int SETTING_EVALUATION_UPDATE=1021;
	public static final int SETTING_SUBMISSION_UPDATE=1022;
	public static final int SETTING_ASSIGNMENT_UPDATE=1023;
	public static final int SETTING_MISSIONDELETED=1024;
	
	public static final int SETTING_TOMISSION=1025;
	public static final int SETTING_RELATIVEMISSION=1026;
	public static final int SETTING_FILTERCARDS=1027;
	public static final int SETTING_BOARDANDTLIST_REQUEST=1028;  //클릭分享信息，来信息中心请求用户所有参与看板，列表信息
	/**
	 * Carries its own code, separate from SETTING_BOARDANDTLIST_REQUEST (1028), so a receiver can
	 * tell the two apart; 1031 and 1032 form the same kind of pair.
	 */
	public static final int SETTING_BOARDANDTLIST_RESULT=1029;  //클릭分享信息，来信息中心请求用户所有参与看板，列表信息
	public static final int SETTING_TABTASK_REQUEST=1030;
	public static final int SETTING_DAYEVENT_REQUEST=1031;
	public static final int SETTING_DAYEVENT_RESULT=1032;
	public static final int SETTING_TABTASK_UPDATE=1033;
	public static final int SETTING_CHOOSE_CATEGORY_RESULT=1034;  //选择分类
	public static final int SETTING_DELETE_NOTE_RESULT=1035;
	public static final int SETTING_CREATE_NOTE_RESULT=1036;
	public static final int SETTING_DELETE_RESOURCE_RESULT=1037;  // 删除附件
	
	/**
	 * 附件来源类型
	 */
	public static final int TYPE_CAMERE = 110; //照相
	public static final int TYPE_PHOTOS = 120; //相册
	public static final int TYPE_AUDIO  =130;  //录音
	public static final int TYPE_TAILOR =140;  //裁剪
	public static final int TYPE_ORDINARY =150; //普通添加附件
	public static final int RECORDERTIME =6000; //录制最长时间（秒）
	
	/**
	 * A second request-code range starts at 2001; codes 2004 to 2006 mirror the camera, photos and
	 * record source types inside this range.
	 */
	public static final int SETTING_BENCHTASK_REQUEST = 2001;  
	
	public static final int SETTING_BENCHNOTES_REQUEST = 2002;  
	
	public static final int SETTING_BENCHFILEACT_REQUEST = 2003;  
	
	public static final int SETTING_BENCHFILE_TYPE_CAMERA = 2004;
	
	public static final int SETTING_BENCHFILE_TYPE_PHOTOS = 2005;
	
	public static final int SETTING_BENCHFILE_TYPE_RECORD = 2006;
	
	
	/**
	 * Not final. The directory paths below are built from BASE_DIR_NAME once, when the class is
	 * initialized, so reassigning BASE_DIR_NAME later leaves them unchanged.
	 */
	public static String BASE_DIR_NAME="/Vbuluo2.0/";
	/**
	 * The concatenation yields "/Vbuluo2.0/attachment/"; the leading and trailing slashes let a
	 * caller prefix a storage root and append a file name.
	 */
	public static String ATTACHMENT_DIR_NAME=BASE_DIR_NAME+"attachment/";
	public static String FILE_DIR_NAME=BASE_DIR_NAME+"files/";
	public static String FOLDER_DIR_NAME=BASE_DIR_NAME+"folder/";
	
}
