/*
 * Static helpers over external storage with no shared state. getSDCardPath gives the root with a
 * trailing separator, so relative paths are appended to it directly, while the listing and
 * deletion helpers take absolute paths. Failures come back as null or false rather than as
 * exceptions.
 */
package com.draretia.circle.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 外部存储读写。isFileExist / write2SDFromInput 的路径相对于存储根目录，getPictures / delAllFile 用绝对路径。
 */
public class SDCardUtils {

	/** 外部存储根目录，以分隔符结尾 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/** 目录中图片文件的绝对路径；目录不存在时返回 null */
	public static List<String> getPictures(String dir) {
		// listFiles gives null for a missing path or a non-directory, which is passed on as null
		// and differs from the empty list an empty folder gives.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (File f : files) {
			// The extension match ignores case, so PHOTO.JPG is included; subdirectories are not
			// searched.
			String name = f.getName().toLowerCase();
			if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".bmp") || name.endsWith(".gif"))) {
				list.add(f.getAbsolutePath());
			}
		}
		return list;
	}

	/** 删除目录中的所有文件（含子目录内容），全部删除成功返回 true */
	public static boolean delAllFile(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return false;
		}
		boolean ok = true;
		for (File f : files) {
			// A subdirectory is emptied first because File.delete fails on a non-empty directory;
			// it is then removed by the delete below, while dir itself is kept.
			if (f.isDirectory()) {
				ok &= delAllFile(f.getAbsolutePath());
			}
			// &= keeps going after a failure so every file is tried, and the result is false if
			// any delete failed.
			ok &= f.delete();
		}
		return ok;
	}

	public static boolean isFileExist(String relativePath) {
		return new File(getSDCardPath() + relativePath).exists();
	}

	/** 把输入流写到 存储根/relativeDir/fileName，失败返回 null */
	public static File write2SDFromInput(String relativeDir, String fileName, InputStream input) {
		File dir = new File(getSDCardPath() + relativeDir);
		// The mkdirs result is ignored; if the directory cannot be made, opening the stream fails
		// and null is returned.
		dir.mkdirs();
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			// Copies 4 KB at a time until read returns -1; the input stream is left open for the
			// caller.
			for (int n; (n = input.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			out.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// A partial file is removed on failure, so a later isFileExist check does not find a
			// truncated copy.
			file.delete();
			return null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
