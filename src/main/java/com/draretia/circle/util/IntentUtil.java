/*
 * Starts activities with extras built from name/value pairs, each put on the intent as a String
 * extra.
 */
package com.draretia.circle.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;

/**
 * 启动页面，每个键值对作为字符串 extra 传入。
 */
public class IntentUtil {

	public static void start_activity(Context context, Class<?> cls, BasicNameValuePair... extras) {
		Intent intent = buildIntent(context, cls, extras);
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
		// startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** anims 为 {进入动画, 退出动画} */
	public static void start_activity(Activity activity, Class<?> cls, int[] anims, BasicNameValuePair... extras) {
		activity.startActivity(buildIntent(activity, cls, extras));
		// Must run right after startActivity to replace its transition; anims needs at least two
		// entries or this throws.
		activity.overridePendingTransition(anims[0], anims[1]);
	}

	private static Intent buildIntent(Context context, Class<?> cls, BasicNameValuePair... extras) {
		Intent intent = new Intent(context, cls);
		for (BasicNameValuePair pair : extras) {
			intent.putExtra(pair.getName(), pair.getValue());
		}
		return intent;
	}
}
