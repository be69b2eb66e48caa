/*
 * Names the team table's columns and builds its CREATE_SQL from those same constants, so the DDL
 * and any code using the constants stay in step. CREATE_SQL uses IF NOT EXISTS, leaving an
 * existing table untouched.
 */
package com.telririo.vbuluo.database.table;

public class TeamTable {

    private static final String TAG = "TeamTable";

    public static final String TABLE_NAME = "team";

    public static final String TEAM_ID = "team_id";

    public static final String TEAM_NAME = "team_name";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String PRIVACY = "privacy";

    public static final String ARCHIVE = "archive";

    /**
     * The constant is USERLISTID but the column it names is userList, declared varchar(500).
     */
    public static final String USERLISTID = "userList";

    public static final String COMMUNITY_ID = "community_id";

    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + "("
            + TEAM_ID + " BIGINT primary key AUTOINCREMENT ,"
            + TEAM_NAME + " varchar(300) not null ,"
            + CREATE_TIME + " varchar(300) ,"
            + UPDATE_TIME + " varchar(300) ,"
            + PRIVACY + " integer ,"
            + ARCHIVE + " integer ,"
            + COMMUNITY_ID + " integer ,"
            + USERLISTID + " varchar(500) )";

}
