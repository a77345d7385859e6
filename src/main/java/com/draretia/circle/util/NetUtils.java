/*
 * Reads the active network from ConnectivityManager; isConnected only reports, while
 * getNetWorkStatus also prompts the user.
 */
package com.draretia.circle.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * 网络状态。
 */
public class NetUtils {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both give null, which callers treat as
		// disconnected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 播放视频前检查网络：无网络时弹框引导去设置，移动网络时提示耗流量。
	 * 返回 ConnectivityManager.TYPE_*，无网络为 -1。
	 */
	public static int getNetWorkStatus(Context context, final Activity activity) {
		// context supplies the toast and the service lookup, while activity hosts the dialog and
		// starts the settings screen, so activity must be a live Activity.
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			new AlertDialog.Builder(activity).setTitle("网络未连接").setMessage("当前没有可用网络，是否进行设置？")
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}
					}).setNegativeButton("取消", null).show();
			// Returns at once; the dialog stays open, and going to settings does not run the check
			// again.
			return -1;
		}
		// Mobile data only adds a toast; its type is then returned just as Wi-Fi's would be.
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			CommonUtils.showToast(context, "当前为移动网络，观看视频将消耗流量");
		}
		return info.getType();
	}
}
