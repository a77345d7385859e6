// Stand-in for xUtils 2 (com.lidroid.xutils.util.LogUtils): error log to android.util.Log, tagged with the
// calling class.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	private LogUtils() {
	}

	public static void e(String content) {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		String cls = caller.getClassName();
		Log.e(cls.substring(cls.lastIndexOf('.') + 1), String.valueOf(content));
	}
}
