// Stand-in for xUtils 2 (com.lidroid.xutils.BitmapUtils): loads an image from an http(s) URL or a local file
// path off the main thread (shared HttpUtils pool and client), decodes it with BitmapFactory and sets it on
// the main thread. A null/empty/unloadable uri shows the configured failure image.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * No memory or disk cache exists here, so every display call loads and decodes again, unlike
 * xUtils 2, whose BitmapUtils keeps decoded bitmaps in a memory cache and downloads in a disk
 * cache.
 */
public class BitmapUtils {

	private static final int MAX_SIDE = 1280;

	private final Context context;
	private int loadingImage;
	private int failedImage;
	// 每个视图最近一次请求的 uri：列表复用视图时旧结果不覆盖新结果
	private final Map<View, String> pending = new WeakHashMap<>();

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public BitmapUtils configDefaultLoadingImage(int resId) {
		loadingImage = resId;
		return this;
	}

	public BitmapUtils configDefaultLoadFailedImage(int resId) {
		failedImage = resId;
		return this;
	}

	public <T extends View> void display(final T container, final String uri) {
		final String key = uri == null ? "" : uri;
		synchronized (pending) {
			pending.put(container, key);
		}
		if (key.isEmpty()) {
			setResource(container, failedImage);
			return;
		}
		setResource(container, loadingImage);
		final Handler main = new Handler(Looper.getMainLooper());
		HttpUtils.EXECUTOR.execute(() -> {
			Bitmap bm = null;
			try {
				bm = decode(load(key));
			} catch (Exception e) {
				// 失败时显示失败图
			}
			final Bitmap result = bm;
			main.post(() -> {
				synchronized (pending) {
					if (!key.equals(pending.get(container)))
						return;
					pending.remove(container);
				}
				if (result == null)
					setResource(container, failedImage);
				else if (container instanceof ImageView)
					((ImageView) container).setImageBitmap(result);
				else
					container.setBackground(new BitmapDrawable(context.getResources(), result));
			});
		});
	}

	private static byte[] load(String uri) throws Exception {
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			try (CloseableHttpResponse resp = HttpUtils.CLIENT.execute(new HttpGet(uri))) {
				if (resp.getStatusLine().getStatusCode() >= 300 || resp.getEntity() == null)
					return null;
				return EntityUtils.toByteArray(resp.getEntity());
			}
		}
		File f = new File(uri);
		byte[] data = new byte[(int) f.length()];
		try (InputStream in = new FileInputStream(f)) {
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0;)
				off += n;
		}
		return data;
	}

	/** 大图按 2 的幂缩小，长边不超过 MAX_SIDE */
	private static Bitmap decode(byte[] data) {
		if (data == null || data.length == 0)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		int sample = 1;
		while (Math.max(o.outWidth, o.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeByteArray(data, 0, data.length, o);
	}

	private void setResource(View v, int resId) {
		if (resId == 0)
			return;
		if (v instanceof ImageView) {
			((ImageView) v).setImageResource(resId);
		} else {
			v.setBackground(context.getResources().getDrawable(resId));
		}
	}
}
