/*
 * Reads the app's versionName from the package manager.
 */
package com.draretia.circle.util;

import android.content.Context;

/**
 * 应用信息。
 */
public class AppUtils {

	/** 当前版本名（versionName），取不到时为 "" */
	public static String getVersionName(Context context) {
		// Any lookup failure, such as the package not being found, yields "" instead of an
		// exception.
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}
}
