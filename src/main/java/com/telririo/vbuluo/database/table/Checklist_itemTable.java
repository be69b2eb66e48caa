/*
 * Maps checklist items between the ck_itemtable SQLite table and CheckListItem objects. The
 * column-name constants are shared by CREATE_SQL, by cursor2Message when reading each row and by
 * makeContentValue when building rows to write, so changing one constant changes all three
 * together. CREATE_SQL uses IF NOT EXISTS, so running it on a database that already has the table
 * leaves that table untouched.
 */
package com.telririo.vbuluo.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telririo.vbuluo.model.CheckListItem;

import java.util.ArrayList;

public class Checklist_itemTable {
 
    
    private static final String TAG = "Checklist_itemTable";
    
    public static final String TABLE_NAME = "ck_itemtable";

    public static final String ITEM_ID = "itemId";

    public static final String CARD_ID = "cardId";

    public static final String CHECK_ID = "checkId";

    public static final String ITEM_NAME = "itemName";

    public static final String CREATE_TIME = "create_time";

    public static final String UPDATE_TIME = "update_time";

    public static final String COMPLETED = "completed";

    public static final String DELETED = "deleted";
    
    
    public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +
    		"("+ 
            ITEM_ID + " INTEGER primary key AUTOINCREMENT ," +
            CHECK_ID + " BIGINT ,"+ 
            CARD_ID + " BIGINT ,"+ 
            ITEM_NAME +" varchar(300) ," +
            CREATE_TIME + " varchar(300) ," +
            UPDATE_TIME + " varchar(300) ," +
            COMPLETED +" integer ,"+ 
            DELETED + " integer "+
            ")";

    /**
     * description 将CheckList_IteM数据库得到的Cursor 转为 java模型；
     * 
     * @param cursor Cursor 对象
     * @return CheckListItem 列表，cursor 为空时返回 null
     */
    public static ArrayList<CheckListItem> cursor2Message(Cursor cursor) {
        ArrayList<CheckListItem> items = new ArrayList<CheckListItem>();
        if (null == cursor || cursor.getCount() == 0) {
            Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
            return null;
        }
        // A fresh cursor sits before the first row at position -1; otherwise reading starts at the
        // current row.
        if (-1 == cursor.getPosition()) {
            cursor.moveToFirst();
        }

        // Reads getCount() rows, moving forward once per row; for example a 3-row cursor gives a
        // 3-item list.
        for (int i = 0; i < cursor.getCount(); i++) {
            CheckListItem item = new CheckListItem();
            item.setItemId(cursor.getInt(cursor.getColumnIndex(ITEM_ID)));
            item.setCheckId(cursor.getInt(cursor.getColumnIndex(CHECK_ID)));
            item.setCardId(cursor.getInt(cursor.getColumnIndex(CARD_ID)));
            item.setItemName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
            item.setCreateTime(cursor.getString(cursor.getColumnIndex(CREATE_TIME)));
            item.setUpdateTime(cursor.getString(cursor.getColumnIndex(UPDATE_TIME)));
            item.setCompleted(cursor.getInt(cursor.getColumnIndex(COMPLETED)));
            item.setDeleted(cursor.getInt(cursor.getColumnIndex(DELETED)));
            items.add(item);
            cursor.moveToNext();
        }
        // Closes the cursor, so the caller must not use it after this call.
        cursor.close();
        return items;
    }

    public static ContentValues makeContentValue(CheckListItem info) {
        // A null item yields an empty ContentValues rather than null.
        if (null == info) {
            return new ContentValues();
        }

        ContentValues values = new ContentValues();
        // itemId is always included, so an insert writes the model's id rather than letting SQLite
        // assign one.
        values.put(ITEM_ID, info.getItemId());
        values.put(CHECK_ID, info.getCheckId());
        values.put(CARD_ID, info.getCardId());
        values.put(ITEM_NAME, info.getItemName());
        values.put(CREATE_TIME, info.getCreateTime());
        values.put(UPDATE_TIME, info.getUpdateTime());
        values.put(COMPLETED, info.getCompleted());
        values.put(DELETED, info.getDeleted());
        return values;
    }

}
