/*
 * Stateless static helpers grouped together: toasts, span colouring and keyword highlighting,
 * shrinking a photo for upload, emoji and password checks, cache-file deletion, an EventBus post,
 * byte-size formatting, device id lookup and a ScrollView focus setting. The methods do not call
 * each other except formatFileSize, which delegates to getFileSize; showMyToast relies on
 * DensityUtils, and sendMessage posts to the default EventBus.
 */
package com.draretia.circle.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;

import de.greenrobot.event.EventBus;

/**
 * 常用工具：提示、文字着色、缩略图、输入校验、文件大小等。
 */
public class CommonUtils {

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 屏幕中央的深色圆角提示 */
	public static void showMyToast(Context context, String msg) {
		TextView tv = new TextView(context);
		// 16dp on the sides, half that on top and bottom, and the same half as the corner radius:
		// at density 2 this gives 32px sides, 16px top and bottom and radius 16.
		int pad = DensityUtils.dp2px(context, 16);
		tv.setPadding(pad, pad / 2, pad, pad / 2);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xCC000000);
		bg.setCornerRadius(pad / 2);
		tv.setBackgroundDrawable(bg);
		tv.setText(msg);
		Toast toast = new Toast(context);
		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/** 把 text 的 [start, end) 染成 color（如 "#FF0000"），end 超出长度时截到末尾 */
	public static CharSequence change(String text, int start, int end, String color) {
		SpannableString ss = new SpannableString(text);
		// Clamped so setSpan always gets valid bounds: for "abcdef" with start 4 and end 10, end
		// becomes 6 and "ef" is coloured; a start past end is pulled down to end, giving an empty
		// span, and a negative start becomes 0.
		end = Math.min(end, text.length());
		start = Math.max(0, Math.min(start, end));
		// Color.parseColor throws on a colour string it cannot parse.
		ss.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/** 标出 text 中所有（不区分大小写的）keyword */
	public static CharSequence highlight(String text, String keyword) {
		if (text == null) {
			return "";
		}
		SpannableString ss = new SpannableString(text);
		if (!TextUtils.isEmpty(keyword)) {
			// Both strings are lowercased so the match ignores case, and positions found in the
			// lowercased text are applied to the original.
			String lower = text.toLowerCase();
			String key = keyword.toLowerCase();
			// Each search resumes after the previous match, so matches never overlap: "aaaa" with
			// keyword "aa" colours positions 0 and 2 only.
			for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
				ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FB4A46")), i, i + key.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return ss;
	}

	/** 把照片缩小（长边不超过 1280 像素）并压缩成 JPEG，写到缓存目录的新文件中 */
	public static File getThumbUploadPath(String imagePath, Context context) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the image size without decoding pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		int sample = 1;
		// Doubles the sample until the long side fits: 4000x3000 gives 4000, then 2000, then 1000,
		// so sample 4 and roughly 1000x750; an unreadable file reports a size of -1 and the loop
		// stops at 1.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 1280) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
		// When the file cannot be decoded the original path is returned unchanged, so the caller
		// still gets a file.
		if (bitmap == null) {
			return new File(imagePath);
		}
		// nanoTime gives each call its own file name in the cache directory.
		File out = new File(context.getCacheDir(), "thumb_" + System.nanoTime() + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			// Always written as JPEG at quality 80, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return out;
	}

	/** 是否含有表情符号 */
	public static boolean containsEmoji(String text) {
		if (text == null) {
			return false;
		}
		// Steps by code point, so a surrogate pair is tested as one character rather than two
		// halves.
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			// Any code point above the Basic Multilingual Plane counts, as do the listed ranges
			// and single values.
			if (Character.isSupplementaryCodePoint(cp) || (cp >= 0x2600 && cp <= 0x27BF)
					|| (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0xFE0F || cp == 0x200D || cp == 0x20E3) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/** 密码强度：6-20 位，且包含字母、数字、符号中至少两种 */
	public static boolean checkPwdDegree(String pwd) {
		// Length is checked first: "abc12" fails at 5 characters even though it mixes two kinds.
		if (pwd == null || pwd.length() < 6 || pwd.length() > 20) {
			return false;
		}
		int kinds = 0;
		if (pwd.matches(".*[a-zA-Z].*")) {
			kinds++;
		}
		if (pwd.matches(".*\\d.*")) {
			kinds++;
		}
		// A symbol is anything that is neither an ASCII letter nor a digit, so a space or a
		// Chinese character counts: "abcdef" has one kind and fails, "abc 12" has three and
		// passes.
		if (pwd.matches(".*[^a-zA-Z\\d].*")) {
			kinds++;
		}
		return kinds >= 2;
	}

	/** 删除缓存目录中名为 name 的文件 */
	public static void clearFileCache(Context context, String name) {
		// The delete result is ignored; a missing file does nothing.
		new File(context.getCacheDir(), name).delete();
	}

	/** 通过 EventBus 发出 Message，由 GetMessage.onEventMainThread 接收 */
	public static void sendMessage(Object obj, int what) {
		// Takes a Message from the global pool and posts it on EventBus instead of sending it to a
		// Handler.
		Message m = Message.obtain();
		m.what = what;
		m.obj = obj;
		EventBus.getDefault().post(m);
	}

	/** 字节数格式化为 B/KB/MB/GB；未知（不大于 0）时为“未知” */
	public static String getFileSize(long size) {
		// Zero and negative sizes, including the 0 that File.length gives for a missing file,
		// report as unknown.
		if (size <= 0) {
			return "未知";
		}
		DecimalFormat df = new DecimalFormat("0.00");
		// Each tier divides by its own unit and shows two decimals: 1536 gives 1.50KB, 1048576
		// gives 1.00MB, while sizes under 1024 print as whole bytes such as 512B.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}

	public static String formatFileSize(File file) {
		return getFileSize(file.length());
	}

	/** 设备标识：启动页保存的 ANDROID_ID */
	public static String getDeviceId(Context context) {
		// A stored non-empty value wins; ANDROID_ID is read only as a fallback and is not written
		// back here.
		String id = context.getSharedPreferences("PushService", Context.MODE_PRIVATE).getString("deviceID", null);
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	/** 内部列表填充数据时不让 ScrollView 自动滚到底部 */
	public static void disableAutoScrollToBottom(ScrollView scrollView) {
		// The ScrollView takes focus before its children, so a child that gains content cannot
		// pull focus and scroll the view down to itself.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch go on to normal scrolling after focus is taken.
				v.requestFocusFromTouch();
				return false;
			}
		});
	}
}
