/*
 * Builds display options for Universal-Image-Loader plus one display helper; each call returns a
 * new option set that differs only in its placeholder drawable.
 */
package com.draretia.circle.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.draretia.circle.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Universal-Image-Loader 的显示选项（初始化在 MyApp）。
 */
public class ImageLoaderUtils {

	public static void displayFromHttp(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView, getOptionsForSmallImg());
	}

	/** 普通图片：占位图 index_zhanweitu，内存与磁盘缓存 */
	public static DisplayImageOptions getOptionsForSmallImg() {
		return options(R.drawable.index_zhanweitu);
	}

	/** 头像：默认头像 myzh_photo */
	public static DisplayImageOptions forLogoImg() {
		return options(R.drawable.myzh_photo);
	}

	private static DisplayImageOptions options(int placeholder) {
		// The placeholder covers loading, empty URI and failure alike; RGB_565 uses two bytes per
		// pixel and drops alpha, and EXIF orientation is applied when decoding.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholder)
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}
}
