/*
 * Wraps the app's SQLite database: getInstance hands out one shared helper, and each synchronized
 * method opens the writable or readable database on demand and runs one statement. Rows go in
 * through insert or update with ContentValues built by the table classes, iNotification rows come
 * back as raw Cursors from the query methods, and setreadORUnread flips a notification's read
 * flag. The synchronized methods share the helper's lock, so calls through one instance run one at
 * a time.
 */
package com.telririo.vbuluo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telririo.vbuluo.database.table.NotificationTable;
import com.telririo.vbuluo.database.table.UserTable;
import com.telririo.vbuluo.utils.Utils;

/**
 * Opens "telririo.db" at schema version 5. onCreate builds only the notification and user tables;
 * the other table classes' CREATE_SQL is never run here.
 */
public class DBHelper extends SQLiteOpenHelper {

	public SQLiteDatabase db;
	private static final String DB_NAME = "telririo.db";
	private static final int VERSION = 5;
	private Context context;
	private static DBHelper helper = null;
	
	 /**
	  * Keeps the first helper created and ignores the contexts of later calls; the public
	  * constructor can still make separate instances that don't share this lock.
	  */
	 public static synchronized DBHelper getInstance(Context context) {
		if (helper == null) {
			helper = new DBHelper(context);
		}
		return helper;
	}
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This field is set only when the database is first created; close() shuts this handle
		// and then the helper's own connection.
		this.db=db;
		db.execSQL(NotificationTable.CREATE_SQL);
		db.execSQL(UserTable.CREATE_SQL);
		
	}
	
	//通知开始表操作
	public synchronized void insert(String tableName, ContentValues values) {  
        SQLiteDatabase db = this.getWritableDatabase();  
        // replace deletes any row that clashes on a primary key or unique column and inserts these
        // values in its place, so a repeated key overwrites the old row.
        db.replace(tableName, null, values);  
    }
	
	public synchronized void update(String tableName, ContentValues values,  
            String whereClause, String[] whereArgs) {  
        SQLiteDatabase db = this.getWritableDatabase();  
        db.update(tableName, values, whereClause, whereArgs);  

	}
	
	public synchronized Cursor queryuTime(boolean maxOrmin){
		SQLiteDatabase db = this.getReadableDatabase();  

		String sql;
		// true picks the largest update_time and false the smallest; one row with column ut comes
		// back, holding null when the table is empty.
		if(maxOrmin){
			sql="select max(update_time) as ut from iNotification";
		}else{
			sql="select min(update_time) as ut from iNotification";
		}
		Cursor c = db.rawQuery(sql, null);
		return c;
	}
	
	public synchronized Cursor queryRemind(String readed, String category, String cid){
		SQLiteDatabase db = this.getReadableDatabase();  
		
		String sql;
		// An empty category drops the category filter. cid, readed and category are pasted into
		// the SQL text as given, so each must be a valid SQL literal such as "0". A null category
		// throws here.
		if(category.equals("")){
			sql ="select * from iNotification where +community_id = " +cid+ " and markread = " +readed+ " order by update_time desc";
		}else{
			sql ="select * from iNotification where +community_id = " +cid+ " and markread = " +readed+ " and category = " +category+ " order by update_time desc";
		}
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	public synchronized Cursor queryAllCardTask(){
		SQLiteDatabase db = getReadableDatabase();
		String sql = null;
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	public synchronized void setreadORUnread(boolean readed,final String  id){
		SQLiteDatabase db = this.getReadableDatabase();    
	    String read;
	    if(readed){
	    	read="1";
	    }else{
	    	read = "0";
	    }
	    String sql = "update iNotification set markread = " +read+ " where  notification_id = ?";
	    db.execSQL(sql, new Object[] { id });  
    }

	@Override
	public void close() {
		if (db != null) {
			db.close();
		}
		super.close();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         Utils.showMsg("createtable");

	}
	public boolean delDb(){
		return context.deleteDatabase(DB_NAME);
	}
}
