/*
 * Holds static state shared by the picture screens: the drr path list, a thumbnail cache and the
 * compressed temp files. Images are decoded at reduced size by doubling the sample size, and
 * thumbnails are cached by path. compressImageFromFile writes a JPEG temp file and records it.
 * Apart from removeThumbnail, only clearBitmapDataAndTempFile frees the cached bitmaps and deletes
 * the temp files.
 */
package com.draretia.circle.library.takepicture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已选图片的共享状态：drr为已选图片的绝对路径，max为调用者已“加载”的数量，maxSize为最多可选张数。
 * 约定 0 <= max <= drr.size()：drr清空或删除条目时max随之降低，否则调用者的while循环停不下来。
 */
public class Bimp {

	public static final int maxSize = 9;
	public static int max = 0;

	public static List<String> drr = new ArrayList<String>() {
		private static final long serialVersionUID = 1L;

		@Override
		public void clear() {
			super.clear();
			// Clearing the list always resets max, which keeps 0 <= max <= size.
			max = 0;
		}

		@Override
		public String remove(int index) {
			String s = super.remove(index);
			// Example: with 5 paths and max 5, removing one leaves size 4, so max drops to 4.
			// Adding never changes max.
			max = Math.min(max, size());
			return s;
		}

		@Override
		public boolean remove(Object o) {
			boolean removed = super.remove(o);
			max = Math.min(max, size());
			return removed;
		}
	};

	/** 缩略图缓存（GridAddAdapter用），清空时回收 */
	private static final Map<String, Bitmap> thumbs = new HashMap<String, Bitmap>();
	/** 压缩上传时生成的临时文件，清空时删除 */
	private static final List<File> tempFiles = new ArrayList<File>();

	/** 按路径解码，宽高都不超过maxSide；文件不存在或不是图片时返回null */
	private static Bitmap decode(String path, int maxSide) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass reads width and height without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// The sample is a power of two, doubled until both sides fit. For 4000x3000 with maxSide
		// 1000: 2 gives 2000, 4 gives 1000x750, so the sample is 4.
		while (opts.outWidth / sample > maxSide || opts.outHeight / sample > maxSide) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		// Returns null when the file can't be decoded as an image.
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 预览用的缩小图（宽高不超过1000） */
	public static Bitmap revitionImageSize(String path) {
		return decode(path, 1000);
	}

	/** 网格缩略图，带缓存 */
	public static Bitmap getThumbnail(String path) {
		Bitmap bm = thumbs.get(path);
		// A cached bitmap that was recycled elsewhere is decoded again.
		if (bm == null || bm.isRecycled()) {
			bm = decode(path, 240);
			if (bm != null) {
				// Failed decodes are not cached, so each later call tries again.
				thumbs.put(path, bm);
			}
		}
		return bm;
	}

	/** 删除一张图的缩略图缓存 */
	public static void removeThumbnail(String path) {
		Bitmap bm = thumbs.remove(path);
		if (bm != null) {
			// Recycled at once, so no view may still be showing this bitmap.
			bm.recycle();
		}
	}

	/** 把位图压缩成JPEG写入out，大于200KB时逐步降低质量 */
	public static void compressBmpToFile(Bitmap bmp, File out) {
		if (bmp == null) {
			return;
		}
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		int quality = 90;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Quality steps down 90, 80, … to 20. The loop stops once the data is under 200 KB or
		// quality reaches 20, so the result can still be larger.
		while (baos.size() > 200 * 1024 && quality > 20) {
			baos.reset();
			quality -= 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try {
			FileOutputStream fos = new FileOutputStream(out);
			baos.writeTo(fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 把图片缩小（宽高不超过1280）并压缩到临时文件；无法解码时返回原文件 */
	public static File compressImageFromFile(String path) {
		Bitmap bm = decode(path, 1280);
		if (bm == null) {
			return new File(path);
		}
		try {
			// Created in the platform's temp directory and recorded so that clearing deletes it.
			File out = File.createTempFile("upload_", ".jpg");
			compressBmpToFile(bm, out);
			tempFiles.add(out);
			return out;
		} catch (IOException e) {
			return new File(path);
		} finally {
			// Recycled on every path; the returned file no longer depends on the bitmap.
			bm.recycle();
		}
	}

	/** 已选图片对应的上传文件（压缩后的临时文件） */
	public static File getImageFile(String path) {
		// Every call compresses again and makes a new temp file.
		return compressImageFromFile(path);
	}

	/** 清空已选图片：drr、max归零，回收缩略图，删除临时文件 */
	public static void clearBitmapDataAndTempFile() {
		drr.clear();
		max = 0;
		for (Bitmap bm : thumbs.values()) {
			bm.recycle();
		}
		thumbs.clear();
		for (File f : tempFiles) {
			f.delete();
		}
		tempFiles.clear();
	}
}
