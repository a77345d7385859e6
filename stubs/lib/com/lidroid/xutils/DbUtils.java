// Stand-in for xUtils 2 (com.lidroid.xutils.DbUtils): keeps plain entity objects as rows of an Android SQLite
// database. Table = the class's simple name; columns = its non-static, non-transient String (TEXT) and int
// (INTEGER) fields; a field "id" of int is INTEGER PRIMARY KEY AUTOINCREMENT.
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
		// The listener runs only when the stored version is lower, and also on a new file at
		// version 0. xUtils 2 runs it on any version change of an existing file, and drops all
		// tables when no listener is given.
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
			if (isId(f) && (Integer) v == 0) {
				autoId = f;
				continue;
			}
			String name = f.getName();
			if (v == null)
				cv.putNull(name);
			else if (v instanceof Integer)
				cv.put(name, (Integer) v);
			else
				cv.put(name, (String) v);
		}
		long rowId = database.insertOrThrow("\"" + type.getSimpleName() + "\"", null, cv);
		if (autoId != null)
			autoId.set(entity, (int) rowId);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		Class<?> type = selector.getEntityType();
		// A missing table is created here, and the same holds in count. xUtils 2 instead returns
		// null from findFirst and 0 from count without creating the table.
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
				model.add(c.getColumnName(i), c.getString(i));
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
		return "id".equals(f.getName()) && f.getType() == int.class;
	}

	private static String sqlType(Class<?> t) {
		return t == String.class ? "TEXT" : t == int.class ? "INTEGER" : null;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		return t == int.class ? (Object) c.getInt(i) : c.getString(i);
	}
}
