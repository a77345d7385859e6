/*
 * Runs the app once from its launcher entry. It starts the backend server, opens GuideActivity
 * with the launcher intent, lets the splash hand over, builds the activity that was started, then
 * prints every visible text and saves a screenshot. The config pins the screen to 360x640 dp at
 * xhdpi, which is 720x1280 pixels, and native graphics mode makes drawing produce real pixels.
 */
package com.draretia.circle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * 启动命令 (README): 启动后台替身, 按启动器 intent 打开 GuideActivity, 闪屏交给 MainActivity 后
 * 打印屏幕上的文字, 并把屏幕存成 target/screenshot.png.
 * mvn -B -ntp -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		TestEnv.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.class.getPackage().getName());
		Activity guide = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
		// Advances the paused main looper's clock by 1.5 seconds so the splash's delayed start
		// runs.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = Shadows.shadowOf(guide).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Three seconds of real time, idling the looper every 50 ms, lets network callbacks posted
		// from worker threads reach the page before it is captured.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		View root = main.getWindow().getDecorView();
		System.out.println("== " + main.getClass().getSimpleName() + " ==");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot.png");
	}

	/**
	 * Walks the views depth-first and skips any view that is not shown, including views under a
	 * hidden parent. It prints non-empty TextView text, so buttons are printed too.
	 */
	private static void print(View v) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
