/*
 * Sets up the app's local databases. The constructor opens a DbUtils database named dbName at
 * dbVersion, and its upgrade listener makes sure the WeatherIcon table exists and then walks each
 * version step after the old one. createDatabase separately copies the bundled raw city resource
 * into the app's database directory the first time it runs, so it can be opened later as a
 * database file named city.
 */
package com.draretia.circle.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.draretia.circle.R;
import com.draretia.circle.entity.WeatherIcon;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 应用内部SQLite数据库帮助类
 *
 */

public class AppSQLiteHelper {

	public final static String dbName = "circle_app";

	/**
	 * Raising this value makes DbUtils call onUpgrade with the old and new versions, which drives
	 * the step loop below.
	 */
	public final static int dbVersion = 2;
	private DbUtils db;

	public void initDB(DbUtils db) {
		try {
			db.createTableIfNotExist(WeatherIcon.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	public AppSQLiteHelper(Context context) {

		db = DbUtils.create(context, dbName, dbVersion,
				new DbUtils.DbUpgradeListener() {

					@Override
					public void onUpgrade(DbUtils db, int oldVersion,
										  int newVersion) {
						db.configAllowTransaction(true);
						// The table is created before the per-version steps, so each step below
						// can assume the WeatherIcon table is present.
						initDB(db);
						// Each step runs once, in ascending order; an upgrade from 1 to 2 runs
						// only case 2.
						for (int i = oldVersion + 1; i <= newVersion; i++) {
							switch (i) {
								case 2:
									break;

								default:
									break;
							}
						}
					}
				});

	}

	public DbUtils getDb() {
		return db;
	}

	public void setDb(DbUtils db) {
		this.db = db;
	}


	public static void createDatabase(Context context) throws IOException {
		String dbDir = context.getDatabasePath("city").getParent();
		String dbfile = dbDir + "/" + "city";
		File file = new File(dbfile);

		// The copy happens only when the file is absent, so an existing file is never overwritten,
		// even if the raw resource changes.
		if (!file.exists()) {
			InputStream is = context.getResources().openRawResource(R.raw.city);
			FileOutputStream fos = new FileOutputStream(dbfile);
			byte[] buffer = new byte[400000];
			int count = 0;
			// read returns -1 at end of stream, which ends the loop, and each write uses only
			// count bytes, so a short final read adds no stale buffer data.
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			is.close();
			LogUtils.e("create sucess");

			DbUtils db = DbUtils.create(context,"city");
			SQLiteDatabase dbsql = db.getDatabase();
			dbsql = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		}
	}
}
