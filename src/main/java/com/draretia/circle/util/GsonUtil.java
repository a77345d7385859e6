/*
 * Parses and produces JSON through one shared Gson instance, which Gson allows to be used from
 * several threads.
 */
package com.draretia.circle.util;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 与对象互转。
 */
public class GsonUtil {

	private static final Gson gson = new Gson();

	/** 空串或格式错误时返回 null */
	public static <T> T jsonToBean(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * type 如 new TypeToken&lt;List&lt;X&gt;&gt;(){}.getType()；空串得到空列表，格式错误返回 null。
	 * 返回原始类型 List，赋值给 List&lt;X&gt; 或强转都可以。
	 */
	@SuppressWarnings("rawtypes")
	public static List jsonToList(String json, Type type) {
		if (TextUtils.isEmpty(json)) {
			// Null or empty input returns a new empty list before Gson is called, unlike
			// jsonToBean.
			return new ArrayList();
		}
		try {
			return gson.fromJson(json, type);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String objectToJson(Object obj) {
		// A null object becomes the string "null".
		return gson.toJson(obj);
	}
}
