/*
 * Names the iNotification table and its columns and holds the CREATE_SQL that DBHelper.onCreate
 * runs when the database file is first built. DBHelper's query and update methods spell these same
 * column names inside their SQL text, so renaming a constant here does not change them.
 */
package com.telririo.vbuluo.database.table;

public class NotificationTable {
	private static final String TAG = "NotificationTable";
	
	public static final String TABLE_NAME = "iNotification";
	 
	public static final String NOTIFICATION_ID = "notification_id";
	
	public static final String COMMUNITY_ID = "community_id";
	
	public static final String TEAM_ID = "team_id";
	
	public static final String ACTION_TYPE = "action_type";
	
	public static final String OBJECT_TYPE = "object_type";
	
	public static final String CATECORY = "category";
	
	public static final String OBJECT_ID = "object_id";
	
	public static final String OBJECT_NAME = "object_name";
	
	public static final String DETAIL = "detail";
	
	public static final String FROM_USER_ID = "from_user_id";
	
	public static final String TO_USER_ID = "to_user_id";
	
	public static final String FROM_NICK_NAME = "from_nick_name";
	
	public static final String FROM_AVATAR = "from_avatar";
	
	public static final String CREATE_TIME = "create_time";
	
	public static final String UPDATE_TIME = "update_time";
	
	public static final String WEB_URL = "web_url";

	/**
	 * DBHelper.setreadORUnread writes 0 or 1 into this column.
	 */
	public static final String MARKREAD = "markread";
	
	/**
	 * notification_id is the primary key, so DBHelper.insert's replace overwrites a row with the
	 * same id; the NOT NULL columns without defaults must be given values or the write fails.
	 */
	public static final String CREATE_SQL = 
			 " CREATE TABLE [iNotification] ("
			+"[notification_id] BIGINT NOT NULL,"
			+"[community_id] BIGINT,"
			+"[team_id] INT ,"
			+"[action_type] INT NOT NULL,"
			+"[object_type] INT NOT NULL,"
			+"[category] INT NOT NULL,"
			+"[object_id] INT NOT NULL,"
			+"[object_name] CHAR(8192),"
			+"[detail] CHAR(8192),"
			+"[from_user_id] INT NOT NULL,"
			+"[to_user_id] INT NOT NULL,"
			+"[from_nick_name] CHAR(8192),"
			+"[from_avatar] CHAR(8192),"
			+"[create_time] CHAR(8192),"
			+"[update_time] CHAR(8192),"
			+"[web_url] CHAR(8192),"
			+"[markread] INT,"
			+"CONSTRAINT [sqlite_autoindex_Message_1] PRIMARY KEY ([notification_id])"
			+");";
	
}
