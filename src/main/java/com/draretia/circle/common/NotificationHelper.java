/*
 * Shows one download-progress notification that is updated in place under a fixed id, then turns
 * it into a tap-to-install notification when the file is ready. The RemoteViews layout is created
 * once and reused for every build. On API 26 and up, both the channel and the builder use the
 * download channel.
 */
package com.draretia.circle.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.draretia.circle.R;

import java.io.File;

/**
 * 通知栏显示安装包下载进度，下载完成后点击通知安装。
 */
public class NotificationHelper {

	private static final int NOTIFY_ID = 0x1001;
	private static final String CHANNEL_ID = "download";

	private final Context mContext;
	private final NotificationManager mManager;
	private RemoteViews mViews;
	/**
	 * The last whole percent that was posted. -1 means none yet, so the first call posts for any
	 * percent from 0 upward.
	 */
	private int mLastPercent = -1;

	public NotificationHelper(Context context) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder builder() {
		Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(mContext, CHANNEL_ID)
				: new Notification.Builder(mContext);
		if (mViews == null) {
			mViews = new RemoteViews(mContext.getPackageName(), R.layout.downloadapk_notification);
		}
		return b.setContent(mViews).setOnlyAlertOnce(true);
	}

	/** 刷新下载进度，percent取值0~100 */
	public void refreshProgress(float percent) {
		// Truncates to a whole percent and skips repeated values, so 12.3 followed by 12.9 posts
		// once. This limits notify calls to about one per percent step.
		int p = (int) percent;
		if (p == mLastPercent) {
			return;
		}
		mLastPercent = p;
		Notification.Builder b = builder();
		mViews.setProgressBar(R.id.progress_pb, 100, p, false);
		mViews.setTextViewText(R.id.updatehelper_notification_progress_tv, "正在下载：" + p + "%");
		mManager.notify(NOTIFY_ID, b.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build());
	}

	/** 下载完成：通知栏改为“点击安装”，并直接启动安装界面 */
	public void notifyDownloadFinish(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder b = builder();
		mViews.setProgressBar(R.id.progress_pb, 100, 100, false);
		mViews.setTextViewText(R.id.updatehelper_notification_progress_tv, "下载完成，点击安装");
		mManager.notify(NOTIFY_ID, b.setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(false)
				.setAutoCancel(true).setContentIntent(pi).build());
		// Reset so that a later download starts posting again from its first value.
		mLastPercent = -1;
		mContext.startActivity(intent);
	}
}
