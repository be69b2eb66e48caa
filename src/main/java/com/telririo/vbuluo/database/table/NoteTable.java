/*
 * Defines the note table's columns and converts between a single note row and a Note object.
 * cursor2Note reads one row into a Note and makeContentValue turns a Note into values keyed by the
 * same constants, covering id, title, description, privacy, deleted flag, comment, tag and
 * attachment counts, user and category. CREATE_SQL declares more columns than those two methods
 * touch; on insert the rest take their DEFAULT clauses. CREATE_SQL has no IF NOT EXISTS, so it
 * fails if the table already exists.
 */
package com.telririo.vbuluo.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.telririo.vbuluo.model.Note;

public class NoteTable {
	
	private static final String TAG = "NoteTable";
	
	public static final String TABLE_NAME = "note";
	
	public static final String NOTE_ID = "note_id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";	
	public static final String THUMBNAIL = "thumbnail";
	public static final String PRIVACY = "privacy";	
	public static final String COMMENT_COUNT = "comment_count";
	public static final String TAG_COUNT = "tag_count";
	public static final String ATTACHMENT_COUNT = "attachment_count";	
	public static final String USER_ID = "user_id";
	public static final String DELETED = "deleted";
	public static final String CATEGORY_ID = "category_id";
	public static final String CREATE_TIME = "create_time";
	public static final String UPDATE_TIME = "update_time";	
	public static final String SIZE = "size";
	public static final String LIKE_COUNT = "like_count";
	public static final String COLLECT_COUNT = "collect_count";	
	public static final String SHARE_COUNT = "share_count";
	public static final String GPS_X = "create_gps_x";
	public static final String GPS_Y = "create_gps_y";
	
	/**
	 * note_id is the primary key and defaults to 0; the bracketed names are SQLite-style quoted
	 * identifiers.
	 */
	public static final String CREATE_SQL = "CREATE TABLE [note] (" +
			"[note_id] BIGINT(20) DEFAULT (0), " +
			"[title] CHAR(32) DEFAULT (NULL), " +
			"[description] CHAR(255) DEFAULT (NULL)," +
			"[content] BLOB," +
			"[type] INT DEFAULT (0)," +
			"[source] CHAR(128) DEFAULT (NULL)," +
			"[source_program] CHAR(128) DEFAULT (NULL)," +
			"[size] INT DEFAULT (NULL)," +
			"[server_path] CHAR(255) DEFAULT (NULL)," +
			"[url] CHAR(128) DEFAULT (NULL)," +
			"[thumbnail] CHAR(128) DEFAULT (NULL)," +
			"[has_voice] BOOLEAN DEFAULT (0)," +
			"[has_picture] BOOLEAN DEFAULT (0)," +
			"[has_encrypt] BOOLEAN DEFAULT (0)," +
			"[has_attachment] BOOLEAN DEFAULT (0)," +
			"[privacy] INT DEFAULT (0)," +
			"[deleted] INT DEFAULT (0)," +
			"[sync_time] DATETIME DEFAULT (NULL)," +
			"[view_count] INT DEFAULT (0)," +
			"[like_count] INT DEFAULT (0)," +
			"[comment_count] INT DEFAULT (0)," +
			"[collect_count] INT DEFAULT (0)," +		
			"[share_count] INT DEFAULT (0)," +
			"[tag_count] INT DEFAULT (0)," +
			"[attachment_count] INT DEFAULT (0)," +
			"[create_gps_x] CHAR(16) DEFAULT (NULL), " +
			"[create_gps_y] CHAR(16) DEFAULT (NULL), " +
			"[create_time] DATETIME DEFAULT (NULL), " +
			"[update_time] DATETIME DEFAULT (NULL), " +
			"[create_type] INT(1) DEFAULT (0), " +
			"[source_url] CHAR(128) DEFAULT (NULL), " +
			"[user_id] INT DEFAULT (NULL), " + 
			" [category_id] INT DEFAULT (NULL), " +
			" CONSTRAINT [sqlite_autoindex_note_1] PRIMARY KEY ([note_id])"+
			")";

	public static Note cursor2Note(Cursor c) {
		if (null == c || c.getCount() == 0) {
			Log.w(TAG, "Cann't parse Cursor, bacause cursor is null or empty.");
			return null;
		}

		// Reads the current row, or the first row when the cursor has not been moved yet; any
		// further rows are ignored.
		if (-1 == c.getPosition()) {
			c.moveToFirst();
		}
		Note note = new Note();
		
		// note_id, privacy, deleted, user_id and category_id are read as strings; SQLite returns
		// stored integers in their text form, for example 42 as "42".
		note.setNoteId(c.getString(c.getColumnIndex(NOTE_ID)));
		note.setTitle(c.getString(c.getColumnIndex(TITLE)));
		note.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
		note.setPrivacy(c.getString(c.getColumnIndex(PRIVACY)));
		note.setDeleted(c.getString(c.getColumnIndex(DELETED)));
		note.setCommentCount(c.getInt(c.getColumnIndex(COMMENT_COUNT)));
		note.setTagCount(c.getInt(c.getColumnIndex(TAG_COUNT)));
		note.setAttachmentCount(c.getInt(c.getColumnIndex(ATTACHMENT_COUNT)));

		note.setUserId(c.getString(c.getColumnIndex(USER_ID)));		
		note.setCategoryId(c.getString(c.getColumnIndex(CATEGORY_ID)));
		
		// The cursor is closed here even when it held more rows, so one cursor yields one Note.
		c.close();
		return note;
	}
	

	public static ContentValues makeContentValue(Note note) {
		// note must be non-null: its getters are called without a check.
		ContentValues values = new ContentValues();
		// Only these ten columns are written; a replace with these values resets every other
		// column to its default, while an update leaves them as they were.
		values.put(NOTE_ID, note.getNoteId());
		values.put(TITLE, note.getTitle());
		values.put(DESCRIPTION, note.getDescription());
		values.put(PRIVACY, note.getPrivacy());
		values.put(DELETED, note.getDeleted());
		values.put(COMMENT_COUNT, note.getCommentCount());
		values.put(TAG_COUNT, note.getTagCount());
		values.put(ATTACHMENT_COUNT, note.getAttachmentCount());

		values.put(USER_ID, note.getUserId());			
		values.put(CATEGORY_ID, note.getCategoryId());
			
		return values;
	}
}
