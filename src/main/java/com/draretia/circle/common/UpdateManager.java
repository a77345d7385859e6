/*
 * Checks a server for a newer app version and walks the user through downloading and installing
 * it. showVersionToast posts to the version endpoint and stores the update flag and target path in
 * fields. A background task then fetches the remote APK size and hands it to a Handler, which
 * chooses between the download dialog and the already-downloaded dialog. downLoadApk writes to the
 * stored path, drives the progress bar and notification, checks the package signature, widens file
 * permissions and opens the system installer. showVersionToast must run first, because filePath,
 * handler and updateFlag are only set there.
 */
package com.draretia.circle.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.ResponseData;
import com.draretia.circle.entity.VersionInfo;
import com.draretia.circle.util.AppUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SPUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {

	private Activity mContext;
	public Dialog pd;
	private Handler handler;
	private ProgressBar progressBar;
	private TextView tv_progress;
	private Dialog downFinishDg;
	private NotificationHelper notiHelper;
	/**
	 * Raw flag from the server: "1" gives a cancelable two-button prompt, and "2" gives a
	 * one-button prompt where backing out closes the app; any other value leaves the dialog layout
	 * as inflated.
	 */
	private String updateFlag;
	/**
	 * Cache path for the new version's APK, set in showVersionToast and read by downLoadApk and
	 * the Handler.
	 */
	private String filePath;

	/**
	 * Fires on every key event the dialog receives, not just Back, and consumes it after exiting
	 * the whole app; it is attached where skipping the update must not be possible.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			MyApp.getInstance().exit();
			return true;
		}
	};

	public UpdateManager(Activity context) {
		mContext = context;
		notiHelper = new NotificationHelper(mContext);
		// Clears the APK named after the running version, which is left over once that version has
		// been installed.
		deleteApkFile();
	}

	public void showVersionToast() {

		HttpUtils httpUtils = new HttpUtils();
		String url = NetConstant.UPDATE_VERSION;
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					final String oldVersion = AppUtils.getVersionName(mContext);
					ResponseData<VersionInfo> data = ResponseData.fromJson(responseInfo.result, VersionInfo.class);
					// Any response code other than "1" silently does nothing, so no dialog
					// appears.
					if ("1".equals(data.getRespCode())) {
						VersionInfo vi = data.getDataResult();
						final String newVersion = vi.getNewVercode();
						final String apkName = vi.getApkName();
						final String baseUrl = vi.getBaseUrl();
						final String notes = vi.getNotes();
						updateFlag = vi.getUpdateFlag();

						// Produces for example <cache>/Downloads/circle_2.3.apk for version "2.3",
						// the same scheme deleteApkFile uses, so this file is removed on the first
						// launch after it is installed.
						filePath = mContext.getCacheDir().getAbsoluteFile() + File.separator + "Downloads"
								+ File.separator + "circle_" + newVersion + ".apk";
						// Built here so it holds the final version strings; GetFileSize sends it
						// one Message whose obj is the boxed long size.
						handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// The size is 0 when the server did not answer 200, and -1 when it
								// sent no Content-Length, so an existing file is only treated as
								// complete if its length matches a known size.
								long apkSize = (Long) msg.obj;
								String size = CommonUtils.getFileSize(apkSize);
								// Versions compare part by part, numbers by value, so "1.10" sorts
								// after "1.9". A dialog appears only when the server
								// version sorts strictly higher.
								if (compareVersion(newVersion, oldVersion) > 0) {
									File file = new File(filePath);
									if (!file.exists()) {// 新版本号高于当前版本号，并且当前版本文件不存在，直接显示下载dialog
										showPdialog(updateFlag, newVersion, notes, baseUrl, apkName, size);
									} else {// 已下载过apk,但是不知道是否最新的
										if (file.length() == apkSize && isSignedLikeInstalledApp(file)) {// 已是最新的
											showDownFinishDg(file);
										} else {// 下载了工程分，或者历史遗留旧版本
											showPdialog(updateFlag, newVersion, notes, baseUrl, apkName, size);
										}
									}
								}
							}
						};
						// Same URL as downLoadApk uses, so the size compared against the cached
						// file belongs to the file that would be downloaded.
						new GetFileSize().execute("http://" + baseUrl + "/" + apkName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Stores the failure message under the "apkSize" preference key; nothing is
					// shown to the user.
					SPUtils.put(mContext, "apkSize", e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {

			}
		});
	}

	/**
	 * 按 "." 分段比较版本号: 两边都是数字的段按数值比 ("1.10" 高于 "1.9"), 其余按文字比; 前面各段相同时段多的高
	 */
	public static int compareVersion(String a, String b) {
		// Example: "1.10" vs "1.9" compares 10 with 9 and returns positive; "1.2" vs "1.2.0" has
		// equal common parts and returns 2 - 3 = -1. Parts longer than nine digits or with letters
		// are compared as text, and limiting to nine digits keeps parseInt within int range.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < x.length && i < y.length; i++) {
			int c = x[i].matches("\\d{1,9}") && y[i].matches("\\d{1,9}")
					? Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i])) : x[i].compareTo(y[i]);
			if (c != 0) {
				return c;
			}
		}
		return x.length - y.length;
	}

	private void showDownFinishDg(final File file) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
		downFinishDg = new Dialog(mContext);
		downFinishDg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		downFinishDg.setContentView(view);
		downFinishDg.show();
		// Back and outside touches cannot dismiss it; only the two buttons close it.
		downFinishDg.setCancelable(false);

		view.findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notiHelper.notifyDownloadFinish(file);
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flag "2" makes declining the install close the app; any other flag leaves the
				// dialog open.
				if ("1".equals(updateFlag))
					downFinishDg.cancel();
				else if ("2".equals(updateFlag)) {
					MyApp.getInstance().exit();
				}
			}
		});
	}

	/**
	 * The updateFlag parameter shadows the field, although the caller passes the field's value.
	 */
	private void showPdialog(String updateFlag, String newVersion, String note, final String baseUrl,
			final String apkName, String size) {

		pd = new Dialog(mContext, R.style.mydialog);
		View view = View.inflate(mContext, R.layout.download_progress_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView tv_version = (TextView) view.findViewById(R.id.tv_version);
		TextView tv_large = (TextView) view.findViewById(R.id.tv_large);
		TextView updateNote = (TextView) view.findViewById(R.id.updateNote);
		final TextView btn_updateOnly = (TextView) view.findViewById(R.id.btn_updateOnly);
		tv_version.setText("版本：" + newVersion);
		tv_large.setText("版本大小：" + size);
		updateNote.setText(note);
		progressBar = (ProgressBar) view.findViewById(R.id.pb);
		tv_progress = (TextView) view.findViewById(R.id.tv_progress);
		final LinearLayout btnlayout = (LinearLayout) view.findViewById(R.id.btnlayout);
		// Optional update: both buttons shown, progress hidden until download starts.
		if ("1".equals(updateFlag)) {
			title.setVisibility(View.INVISIBLE);
			btn_updateOnly.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			tv_progress.setVisibility(View.GONE);
			btnlayout.setVisibility(View.VISIBLE);
			pd.setCancelable(false);
		} else if ("2".equals(updateFlag)) {
			btn_updateOnly.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tv_progress.setVisibility(View.GONE);
			btnlayout.setVisibility(View.GONE);
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnKeyListener(onKeyListener);
		}

		view.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downLoadApk("http://" + baseUrl + "/" + apkName);
				progressBar.setVisibility(View.VISIBLE);
				tv_progress.setVisibility(View.VISIBLE);
				btnlayout.setVisibility(View.GONE);
				// Once downloading, the dialog cannot be dismissed; it stays until the download
				// fails or the installer opens.
				pd.setCancelable(false);
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pd.dismiss();
			}
		});

		btn_updateOnly.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				downLoadApk("http://" + baseUrl + "/" + apkName);
				btn_updateOnly.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				tv_progress.setVisibility(View.VISIBLE);
				btnlayout.setVisibility(View.GONE);
				pd.setCancelable(false);
				// Removing the exit-on-key listener keeps a key press during download from closing
				// the app.
				pd.setOnKeyListener(null);
			}
		});

		pd.setContentView(view);
		Window window = pd.getWindow();
		Display display = mContext.getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = window.getAttributes();
		// Dialog width is 80% of screen width, e.g. 864 px on a 1080 px display.
		p.width = (int) (display.getWidth() * 0.8);
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(p);
		pd.show();

	}

	/**
	 * 更新成功之后删除本地旧文件
	 */
	private void deleteApkFile() {
		String apkPath = mContext.getCacheDir().getAbsoluteFile() + File.separator + "Downloads" + File.separator
				+ "circle_" + AppUtils.getVersionName(mContext) + ".apk";
		File apk = new File(apkPath);
		if (apk.exists()) {
			apk.delete();
		}
	}

	/**
	 * 下载
	 */
	private void downLoadApk(String url) {
		HttpUtils http = new HttpUtils();
		// The two true arguments ask xUtils to resume a partial file and rename from the response
		// headers; the result arrives as the File in onSuccess.
		http.download(url, filePath, true, true, new RequestCallBack<File>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				CommonUtils.showToast(mContext, "下载失败");
				if (pd != null) {
					pd.dismiss();
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {  
				// Skips the first zero-byte callback. Example: current 512 of total 2048 gives
				// 0.25, so the bar shows 25 and the text "25.0%".
				if (current != 0) {
					BigDecimal bdTotal = new BigDecimal(total);  
					BigDecimal bdCurrent = new BigDecimal(current);  
					BigDecimal percent = bdCurrent.divide(bdTotal, 8, BigDecimal.ROUND_HALF_EVEN);
					float per = percent.floatValue(); 

					if (pd != null) {
						progressBar.setProgress((int) (100 * per));
						tv_progress.setText("当前进度：" + String.format("%.1f", 100 * per) + "%");
					}
					notiHelper.refreshProgress(100 * per);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// A package that differs in name or signature from the installed app is deleted
				// rather than offered for install.
				if (!isSignedLikeInstalledApp(responseInfo.result)) {
					responseInfo.result.delete();
					CommonUtils.showToast(mContext, "下载失败");
					if (pd != null) {
						pd.dismiss();
					}
					return;
				}
				File file = chmod(responseInfo.result);
				notiHelper.notifyDownloadFinish(file);
				// After handing off to the installer, the dialog stays up and any key exits the
				// app.
				pd.setCanceledOnTouchOutside(false);
				pd.setOnKeyListener(onKeyListener);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// NEW_TASK makes the installer open as its own task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}

		});
	}

	/**
	 * 安装包须与当前应用包名相同且签名一致
	 */
	private boolean isSignedLikeInstalledApp(File apkFile) {
		try {
			PackageManager pm = mContext.getPackageManager();
			// GET_SIGNATURES reads the archive's certificates; a null result means the file is not
			// a readable APK.
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			// Arrays.equals compares the Signature arrays element by element in order, so both
			// sets must match in count and order.
			return mContext.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装之前提升文件权限
	 */
	private File chmod(File apkFile) {
		// 705 lets other users enter the cache folder and 604 lets them read the APK, so the
		// installer process can open a file in this app's private cache.
		String[] parentFolderMod = new String[] { "chmod", "705", apkFile.getParent() };
		exec(parentFolderMod);
		String[] apkFileMod = new String[] { "chmod", "604", apkFile.getAbsolutePath() };
		exec(apkFileMod);
		return apkFile;
	}

	private String exec(String[] command) {
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			int read = -1;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			process = processBuilder.start();
			errIs = process.getErrorStream();
			// stderr is read to the end before stdout, and the two are joined with a newline;
			// chmod ignores the returned text.
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (process != null) {
				// The process is always destroyed, even when reading its output failed.
				process.destroy();
			}
		}
		return result;
	}

	private class GetFileSize extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				Message msg = Message.obtain();
				msg.obj = getFileSize(params[0]);
				// When the size request throws, no message is sent and no update dialog appears.
				handler.sendMessage(msg);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private long getFileSize(String url) throws IOException, Exception {
		long length = 0;
		URL mUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
		// Only the connect timeout is set; the read has no timeout.
		conn.setConnectTimeout(5 * 1000);
		conn.setRequestMethod("GET");
		// Asking for identity encoding keeps Content-Length equal to the uncompressed file size,
		// which is compared with file.length().
		conn.setRequestProperty("Accept-Encoding", "identity");
		conn.setRequestProperty("Referer", url);
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Connection", "Keep-Alive");

		conn.connect();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// getContentLength returns an int, so it is -1 when the header is missing or too large
			// for an int.
			length = conn.getContentLength();
		}
		return length;
	}
}
