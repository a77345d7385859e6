/*
 * Stores and reads small values in one private SharedPreferences file. When writing, the value's
 * runtime type picks the typed put call. When reading, the default value's type picks the getter,
 * so a key must be read with a default of the same type it was written with; a mismatch makes
 * SharedPreferences throw ClassCastException. clear empties only this file.
 */
package com.draretia.circle.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 一般数据的偏好存储（独立文件，退出登录时整体清空；账号密码在 MyApp.sp 中）。
 * 取值类型跟随默认值的类型。
 */
public class SPUtils {

	private static final String FILE_NAME = "share_data";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key. Integer, Long, Boolean and Float keep their type; anything
	 * else, such as a Double, is stored as its toString() text and must be read back with a String
	 * default. commit() writes synchronously before returning.
	 */
	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = sp(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

	public static Object get(Context context, String key, Object defaultValue) {
		SharedPreferences sp = sp(context);
		if (defaultValue instanceof Integer) {
			return sp.getInt(key, (Integer) defaultValue);
		} else if (defaultValue instanceof Long) {
			return sp.getLong(key, (Long) defaultValue);
		} else if (defaultValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultValue);
		} else if (defaultValue instanceof Float) {
			return sp.getFloat(key, (Float) defaultValue);
		}
		// A null default falls through to getString and yields null for a missing key.
		return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
	}

	public static void remove(Context context, String key) {
		sp(context).edit().remove(key).commit();
	}

	public static void clear(Context context) {
		sp(context).edit().clear().commit();
	}
}
