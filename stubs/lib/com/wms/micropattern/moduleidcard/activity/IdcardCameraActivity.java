// Device stand-in for the ID-card camera module (com.wms.micropattern.moduleidcard): instead of
// photographing both sides of the card it writes two placeholder JPEGs where the callers read them,
// <external storage>/mp/faraccount/po_front.jpg and ne_back.jpg, and returns RESULT_OK.
package com.wms.micropattern.moduleidcard.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IdcardCameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(Environment.getExternalStorageDirectory(), "mp/faraccount");
		boolean ok = write(new File(dir, "po_front.jpg"), Color.LTGRAY) && write(new File(dir, "ne_back.jpg"), Color.GRAY);
		setResult(ok ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/** A small solid-colour JPEG, the stand-in photo. */
	private static boolean write(File f, int color) {
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			return bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			return false;
		}
	}
}
