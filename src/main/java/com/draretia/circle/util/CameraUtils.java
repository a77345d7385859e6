/*
 * Starts the system camera app to capture one photo into a file the caller chooses.
 */
package com.draretia.circle.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照：照片写到 output，结果回到 activity 的 onActivityResult(requestCode)。
 */
public class CameraUtils {

	public static void openCamera(Activity activity, File output, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
		// returning a small bitmap in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
		activity.startActivityForResult(intent, requestCode);
	}
}
