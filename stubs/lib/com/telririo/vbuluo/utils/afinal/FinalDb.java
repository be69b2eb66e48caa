// Replacement for the afinal library (not served by any registry): a small SQLite ORM. A model class is kept in
// the table named by @Table (else its class name with '.' as '_'), one column per field of a simple type (numbers,
// boolean, char, String; other fields are not stored), created on first use. The key is the @Id field (else a field
// "id" or "_id"); an int or long key is AUTOINCREMENT and left out of inserts. One FinalDb per database name.
package com.telririo.vbuluo.utils.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telririo.vbuluo.model.Message;
import com.telririo.vbuluo.model.NotificationMyItem;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Id;
import com.telririo.vbuluo.utils.afinal.annotation.sqlite.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FinalDb {
	private static final Map<String, FinalDb> DAOS = new HashMap<String, FinalDb>();
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();
	private final Context app;
	private final SQLiteDatabase db;
	private final Set<String> created = new HashSet<String>();

	public interface DbUpdateListener {
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	public static FinalDb create(Context context, String dbName) {
		return create(context, dbName, false);
	}

	public static FinalDb create(Context context, String dbName, boolean isDebug) {
		return create(context, dbName, isDebug, 1, null);
	}

	/**
	 * The first create of a name opens it at the given version; later ones get that same FinalDb. A version change
	 * goes to the listener, or without one drops every table (they are caches of the server).
	 */
	public static synchronized FinalDb create(Context context, String dbName, boolean isDebug, int dbVersion,
			DbUpdateListener listener) {
		Context app = context.getApplicationContext();
		FinalDb fdb = DAOS.get(dbName);
		if (fdb == null || fdb.app != app || !fdb.db.isOpen()) {
			fdb = new FinalDb(app, dbName, dbVersion, listener);
			DAOS.put(dbName, fdb);
		}
		return fdb;
	}

	private FinalDb(Context app, String dbName, int version, final DbUpdateListener listener) {
		this.app = app;
		this.db = new SQLiteOpenHelper(app, dbName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				if (listener != null) listener.onUpgrade(db, oldVersion, newVersion);
				else dropTables(db);
			}

			@Override
			public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				dropTables(db);
			}
		}.getWritableDatabase();
	}

	private static void dropTables(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'sqlite_sequence'"
				+ " AND name<>'android_metadata'", null);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		for (String name : names) db.execSQL("DROP TABLE IF EXISTS \"" + name + "\"");
	}

	public void save(Object entity) {
		TableInfo t = table(entity.getClass());
		db.insertOrThrow(t.name, null, values(t, entity, !t.autoId));
	}

	/** Updates the row with the entity's key; null fields are left as they are. */
	public void update(Object entity) {
		TableInfo t = table(entity.getClass());
		db.update(t.name, values(t, entity, false), t.idColumn + "=?", new String[] { String.valueOf(get(t.id, entity)) });
	}

	/** Updates every row matching strWhere with the entity's non-null fields (not its key). */
	public void update(Object entity, String strWhere) {
		TableInfo t = table(entity.getClass());
		db.update(t.name, values(t, entity, false), empty(strWhere) ? null : strWhere, null);
	}

	/** Runs an UPDATE statement as written. */
	public void update(String sql) {
		db.execSQL(sql);
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz).name, null, null);
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		db.delete(table(clazz).name, empty(strWhere) ? null : strWhere, null);
	}

	public <T> T findById(Object id, Class<T> clazz) {
		TableInfo t = table(clazz);
		List<T> list = query(clazz, db.query(t.name, null, t.idColumn + "=?", new String[] { String.valueOf(id) },
				null, null, null));
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		return findAllByWhere(clazz, strWhere, null);
	}

	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		return query(clazz, db.query(table(clazz).name, null, empty(strWhere) ? null : strWhere, null, null, null,
				empty(orderBy) ? null : orderBy));
	}

	/**
	 * Runs a query over the notification table; each row, with any extra column such as "counts", becomes a Message.
	 * The list named "itemsUnReaded", when not empty, starts with the "mark all read" row (Message.isSetAllReaded)
	 * that TabMessageAct's list expects at index 0.
	 */
	public List<Message> findAllBySql(String name, String sql) {
		table(NotificationMyItem.class);
		List<Message> list = query(Message.class, db.rawQuery(sql, null));
		if ("itemsUnReaded".equals(name) && !list.isEmpty()) {
			Message all = new Message();
			all.setSetAllReaded(true);
			list.add(0, all);
		}
		return list;
	}

	/** The first row of a query (e.g. a count), or null when there is none. */
	public DbModel findDbModelBySQL(String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			if (!c.moveToNext()) return null;
			DbModel m = new DbModel();
			for (int i = 0; i < c.getColumnCount(); i++) m.values.put(c.getColumnName(i), c.getString(i));
			return m;
		} finally {
			c.close();
		}
	}

	public static class DbModel {
		final Map<String, String> values = new HashMap<String, String>();

		public int getInt(String column) {
			String v = values.get(column);
			return v == null ? 0 : Integer.parseInt(v);
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	private ContentValues values(TableInfo t, Object entity, boolean withId) {
		ContentValues cv = new ContentValues();
		for (Field f : t.fields) {
			if (f == t.id && !withId) continue;
			Object v = get(f, entity);
			if (v == null) continue;
			String col = f == t.id ? t.idColumn : f.getName();
			if (v instanceof Boolean) cv.put(col, (Boolean) v);
			else if (v instanceof Double || v instanceof Float) cv.put(col, ((Number) v).doubleValue());
			else if (v instanceof Number) cv.put(col, ((Number) v).longValue());
			else cv.put(col, v.toString());
		}
		return cv;
	}

	private static <T> List<T> query(Class<T> clazz, Cursor c) {
		List<T> list = new ArrayList<T>();
		try {
			Map<String, Field> byColumn = new HashMap<String, Field>();
			TableInfo t = info(clazz);
			for (Field f : t.fields) byColumn.put((f == t.id ? t.idColumn : f.getName()).toLowerCase(), f);
			while (c.moveToNext()) {
				T entity = clazz.getDeclaredConstructor().newInstance();
				for (int i = 0; i < c.getColumnCount(); i++) {
					Field f = byColumn.get(c.getColumnName(i).toLowerCase());
					if (f != null) set(f, entity, c, i);
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static void set(Field f, Object entity, Cursor c, int i) throws IllegalAccessException {
		Class<?> type = f.getType();
		if (c.isNull(i)) {
			if (!type.isPrimitive()) f.set(entity, null);
		} else if (type == int.class || type == Integer.class) f.set(entity, c.getInt(i));
		else if (type == long.class || type == Long.class) f.set(entity, c.getLong(i));
		else if (type == short.class || type == Short.class) f.set(entity, c.getShort(i));
		else if (type == byte.class || type == Byte.class) f.set(entity, (byte) c.getInt(i));
		else if (type == boolean.class || type == Boolean.class) f.set(entity, c.getInt(i) != 0);
		else if (type == double.class || type == Double.class) f.set(entity, c.getDouble(i));
		else if (type == float.class || type == Float.class) f.set(entity, c.getFloat(i));
		else if (type == char.class || type == Character.class) f.set(entity, c.getString(i).charAt(0));
		else f.set(entity, c.getString(i));
	}

	private static Object get(Field f, Object entity) {
		try {
			return f.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class's table, created if this database does not have it yet. */
	private TableInfo table(Class<?> clazz) {
		TableInfo t = info(clazz);
		synchronized (created) {
			if (created.add(t.name)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(t.name).append("\" (");
				for (Field f : t.fields) {
					if (f == t.id) {
						sql.append('"').append(t.idColumn).append(t.autoId ? "\" INTEGER PRIMARY KEY AUTOINCREMENT, "
								: "\" TEXT PRIMARY KEY, ");
					} else {
						sql.append('"').append(f.getName()).append("\" ").append(sqlType(f.getType())).append(", ");
					}
				}
				sql.setLength(sql.length() - 2);
				db.execSQL(sql.append(')').toString());
			}
		}
		return t;
	}

	private static String sqlType(Class<?> type) {
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) return "REAL";
		if (type == String.class || type == char.class || type == Character.class) return "TEXT";
		return "INTEGER";
	}

	private static class TableInfo {
		String name;
		List<Field> fields = new ArrayList<Field>();
		Field id;
		String idColumn;
		boolean autoId;
	}

	private static TableInfo info(Class<?> clazz) {
		synchronized (TABLES) {
			TableInfo t = TABLES.get(clazz);
			if (t != null) return t;
			t = new TableInfo();
			Table table = clazz.getAnnotation(Table.class);
			t.name = table != null && table.name().length() > 0 ? table.name() : clazz.getName().replace('.', '_');
			for (Class<?> c = clazz; c != null && c != java.lang.Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !simple(f.getType())) continue;
					f.setAccessible(true);
					t.fields.add(f);
					Id id = f.getAnnotation(Id.class);
					if (id != null || (t.id == null && (f.getName().equals("id") || f.getName().equals("_id")))) {
						t.id = f;
						t.idColumn = id != null && id.column().length() > 0 ? id.column() : f.getName();
					}
				}
			}
			if (t.id != null) {
				Class<?> type = t.id.getType();
				t.autoId = type == int.class || type == Integer.class || type == long.class || type == Long.class;
			}
			TABLES.put(clazz, t);
			return t;
		}
	}

	private static boolean simple(Class<?> type) {
		return (type.isPrimitive() && type != void.class) || type == String.class || type == Integer.class
				|| type == Long.class || type == Short.class || type == Byte.class || type == Boolean.class
				|| type == Double.class || type == Float.class || type == Character.class;
	}
}
