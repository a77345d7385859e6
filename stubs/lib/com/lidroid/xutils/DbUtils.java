// Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils): keeps plain entity objects as rows of an Android SQLite
// database. Table = the class's simple name; columns = its non-static, non-transient fields of simple types
// (text, integer, real, blob); a field "id" of int/long is INTEGER PRIMARY KEY AUTOINCREMENT.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	// 每个数据库文件一个实例
	private static final Map<String, DbUtils> INSTANCES = new HashMap<>();

	private final SQLiteDatabase database;
	private boolean allowTransaction;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbName) {
		return create(context, dbName, 1, null);
	}

	/** 打开 Context.getDatabasePath(dbName)；已存版本较低时调用 listener 并写入新版本 */
	public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
			DbUpgradeListener listener) {
		File path = context.getDatabasePath(dbName);
		String key = path.getAbsolutePath();
		DbUtils db = INSTANCES.get(key);
		if (db == null || !db.database.isOpen()) {
			path.getParentFile().mkdirs();
			db = new DbUtils(SQLiteDatabase.openOrCreateDatabase(path, null));
			INSTANCES.put(key, db);
		}
		int old = db.database.getVersion();
		if (old < dbVersion) {
			if (listener != null)
				listener.onUpgrade(db, old, dbVersion);
			db.database.setVersion(dbVersion);
		}
		return db;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(entityType.getSimpleName())
				.append("\" (");
		List<Field> cols = columns(entityType);
		for (int i = 0; i < cols.size(); i++) {
			Field f = cols.get(i);
			sql.append(i > 0 ? ", \"" : "\"").append(f.getName()).append("\" ")
					.append(isId(f) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(f.getType()));
		}
		try {
			database.execSQL(sql.append(')').toString());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty())
			return;
		createTableIfNotExist(entities.get(0).getClass());
		if (allowTransaction)
			database.beginTransaction();
		try {
			for (Object entity : entities)
				save(entity);
			if (allowTransaction)
				database.setTransactionSuccessful();
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (allowTransaction)
				database.endTransaction();
		}
	}

	private void save(Object entity) throws Exception {
		Class<?> type = entity.getClass();
		createTableIfNotExist(type);
		ContentValues cv = new ContentValues();
		Field autoId = null;
		for (Field f : columns(type)) {
			Object v = f.get(entity);
			if (isId(f) && (v == null || ((Number) v).longValue() == 0)) {
				autoId = f;
				continue;
			}
			String name = f.getName();
			if (v == null)
				cv.putNull(name);
			else if (v instanceof Boolean)
				cv.put(name, (Boolean) v ? 1 : 0);
			else if (v instanceof Float || v instanceof Double)
				cv.put(name, ((Number) v).doubleValue());
			else if (v instanceof Number)
				cv.put(name, ((Number) v).longValue());
			else if (v instanceof byte[])
				cv.put(name, (byte[]) v);
			else
				cv.put(name, v.toString());
		}
		long rowId = database.insertOrThrow("\"" + type.getSimpleName() + "\"", null, cv);
		if (autoId != null)
			autoId.set(entity, autoId.getType() == int.class || autoId.getType() == Integer.class ? (Object) (int) rowId
					: (Object) rowId);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		createTableIfNotExist(type);
		String sql = "SELECT * FROM \"" + type.getSimpleName() + "\""
				+ (selector.getWhere() != null ? " WHERE " + selector.getWhere() : "") + " LIMIT 1";
		try (Cursor c = database.rawQuery(sql, selector.getArgs())) {
			if (!c.moveToFirst())
				return null;
			Constructor<?> k = type.getDeclaredConstructor();
			k.setAccessible(true);
			Object entity = k.newInstance();
			for (Field f : columns(type)) {
				int i = c.getColumnIndex(f.getName());
				// NULL 留给基本类型字段其默认值
				if (i >= 0 && !(c.isNull(i) && f.getType().isPrimitive()))
					f.set(entity, read(c, i, f.getType()));
			}
			return (T) entity;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public long count(Class<?> entityType) throws DbException {
		createTableIfNotExist(entityType);
		try {
			return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM \"" + entityType.getSimpleName() + "\"",
					null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** 原始 SQL 的第一行，无结果时为 null */
	public DbModel findDbModelFirst(SqlInfo sqlInfo) throws DbException {
		try (Cursor c = database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrArray())) {
			if (!c.moveToFirst())
				return null;
			DbModel model = new DbModel();
			for (int i = 0; i < c.getColumnCount(); i++)
				model.add(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : c.getString(i));
			return model;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null)
					continue;
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static boolean isId(Field f) {
		Class<?> t = f.getType();
		return "id".equals(f.getName())
				&& (t == int.class || t == long.class || t == Integer.class || t == Long.class);
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t == char.class || t == Character.class)
			return "TEXT";
		if (t == int.class || t == long.class || t == short.class || t == byte.class || t == boolean.class
				|| t == Integer.class || t == Long.class || t == Short.class || t == Byte.class || t == Boolean.class)
			return "INTEGER";
		if (t == float.class || t == double.class || t == Float.class || t == Double.class)
			return "REAL";
		return t == byte[].class ? "BLOB" : null;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (c.isNull(i))
			return null;
		if (t == String.class)
			return c.getString(i);
		if (t == int.class || t == Integer.class)
			return c.getInt(i);
		if (t == long.class || t == Long.class)
			return c.getLong(i);
		if (t == short.class || t == Short.class)
			return c.getShort(i);
		if (t == byte.class || t == Byte.class)
			return (byte) c.getInt(i);
		if (t == boolean.class || t == Boolean.class)
			return c.getInt(i) != 0;
		if (t == float.class || t == Float.class)
			return c.getFloat(i);
		if (t == double.class || t == Double.class)
			return c.getDouble(i);
		if (t == byte[].class)
			return c.getBlob(i);
		String s = c.getString(i);
		return s.isEmpty() ? (t == char.class ? (Object) '\0' : null) : (Object) s.charAt(0);
	}
}
