/*
 * Converts between Date and text with SimpleDateFormat in the China locale. A new formatter is
 * created on every call, so no formatter instance is shared between threads.
 */
package com.draretia.circle.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期与字符串互转。
 */
public class TimeUtils {

	/** 解析失败或为空时返回 null */
	public static Date strToDate(String str, String pattern) {
		// The catch covers a null string, unparseable text and a bad pattern, and all of them give
		// null.
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/** date 为 null 时返回 "" */
	public static String dateToStr(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	public static String dateToStr(Date date) {
		return dateToStr(date, "yyyy-MM-dd");
	}

	public static String dateToStrLong(Date date) {
		return dateToStr(date, "yyyy-MM-dd HH:mm:ss");
	}
}
