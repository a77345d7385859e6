// Device stand-in for the face / bank-card camera module (mpidfacerecog_gz): instead of taking the
// photo asked for by the int extra "tag" (0 face or hand-held ID, 2 bank card) it writes a placeholder
// JPEG to <external storage>/mp/faraccount/ and returns its path in the extra "img_path".
package com.example.mpidfacerecog_gz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int tag = getIntent().getIntExtra("tag", 0);
		File f = new File(Environment.getExternalStorageDirectory(), "mp/faraccount/" + (tag == 2 ? "bank.jpg" : "face.jpg"));
		f.getParentFile().mkdirs();
		Bitmap bm = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
		bm.eraseColor(tag == 2 ? Color.BLUE : Color.DKGRAY);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			setResult(RESULT_OK, new Intent().putExtra("img_path", f.getAbsolutePath()));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
