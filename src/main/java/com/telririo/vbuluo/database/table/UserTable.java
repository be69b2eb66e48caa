/*
 * Maps users between the iUser SQLite table and User objects. DBHelper.onCreate runs CREATE_SQL
 * when the database is first built; cursor2Message turns a query result into a list of User, and
 * makeContentValue turns one User into a row suited to DBHelper.insert or update. Both methods key
 * columns by the same constants, but only makeContentValue writes appKey, so users read back get
 * no appKey from the database.
 */
package com.telririo.vbuluo.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telririo.vbuluo.model.User;

import java.util.ArrayList;

public class UserTable {

    private static final String TAG = "UserTable";

    public static final String TABLE_NAME = "iUser";

    public static final String USERID = "userId";

    public static final String EMAIL = "email";

    public static final String CUSTOM = "custom";

    public static final String IDENTIFY = "identify";

    public static final String NICKNAME = "nickName";

    public static final String AVATAR = "avatar";

    public static final String STATUS = "status";

    public static final String APPKEY = "appKey";

    public static final String UPDATE_TIME = "update_time";

    /**
     * userId is the primary key, so a replace with an existing userId overwrites that user's row.
     */
    public static final String CREATE_SQL = " CREATE TABLE [iUser] ("
            + "[userId] BIGINT NOT NULL,"
            + "[email] CHAR(8192),"
            + "[custom] CHAR(8192) ,"
            + "[identify] INT ,"
            + "[nickName] CHAR(8192),"
            + "[avatar] CHAR(8192),"
            + "[status] INT ,"
            + "[appKey]  INT,"
            + "[update_time] CHAR(8192),"
            + "CONSTRAINT [sqlite_autoindex_user_1] PRIMARY KEY ([userId])"
            + ");";

    /**
     * 
     * @description this method is to transfer the cursor into an userArraylist
     *              which is filled by users;
     * @param c:
     *            the cursor after the query;
     * @return an userArraylist;
     */
    public static ArrayList<User> cursor2Message(Cursor c) {
        ArrayList<User> userlist;
        // Null or empty input gives an empty list, never null, so callers can iterate without a
        // check.
        if (null == c || c.getCount() == 0) {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
            return userlist = new ArrayList<User>();
        }

        // An unmoved cursor is placed on its first row; a moved one is read from its current row
        // onward.
        if (-1 == c.getPosition()) {
            c.moveToFirst();

        }

        userlist = new ArrayList<User>();
        // Reads getCount() rows one by one; a 2-row cursor gives a 2-user list.
        for (int i = 0; i < c.getCount(); i++) {
            User user = new User();
            user.setUserId(c.getInt(c.getColumnIndex(USERID)));
            user.setEmail(c.getString(c.getColumnIndex(EMAIL)));
            user.setCustom(c.getString(c.getColumnIndex(CUSTOM)));
            user.setIdentify(c.getInt(c.getColumnIndex(IDENTIFY)));
            user.setNickName(c.getString(c.getColumnIndex(NICKNAME)));
            user.setAvatar(c.getString(c.getColumnIndex(AVATAR)));
            user.setStatus(c.getInt(c.getColumnIndex(STATUS)));
            user.setUpdateTime(c.getString(c.getColumnIndex(UPDATE_TIME)));
            userlist.add(user);
            c.moveToNext();
        }
        // Closing here means the caller's cursor is spent after this call.
        c.close();
        return userlist;
    }

    /**
     * 
     * @decription:this method is to transform the user data into
     *                     ContentValues for the database
     * @param user:
     *            the current user
     * @return ContentValues after fill the current user;
     */
    public static ContentValues makeContentValue(User user) {
        ContentValues values;
        if (null == user) {
            // A null user gives an empty ContentValues rather than null.
            return values = new ContentValues();
        }
        values = new ContentValues();
        values.put(USERID, user.getUserId());
        values.put(EMAIL, user.getEmail());
        values.put(CUSTOM, user.getCustom());
        values.put(IDENTIFY, user.getIdentify());
        values.put(NICKNAME, user.getNickName());
        values.put(AVATAR, user.getAvatar());
        values.put(STATUS, user.getStatus());
        // appKey is stored here though cursor2Message does not read it back.
        values.put(APPKEY, user.getAppKey());
        values.put(UPDATE_TIME, user.getUpdateTime());
        return values;
    }
}
