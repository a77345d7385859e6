/*
 * Shows an image file full screen in a DragImageView, taking its path from the file_path extra,
 * and closes when the image is pressed twice within 500 ms. After a layout pass it measures the
 * status bar height and gives the view the usable screen size: full width, and height minus the
 * status bar.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.widget.DragImageView;

public class BigImageActivity extends BaseActivity {
	private DragImageView dragImageView;
	private ViewTreeObserver viewTreeObserver;
	/**
	 * Taken from the default display in onCreate; the layout listener later subtracts the status
	 * bar height from the window height.
	 */
	private int window_width;
	private int window_height;
	/**
	 * Zero until the first layout. The check in onGlobalLayout makes the size setup run once, but
	 * it runs again on later layouts while frame.top stays 0.
	 */
	private int state_height;
	// 记录双击间隔时间值
	private long currentTime = 0;
	private long lastClickTime = 0;

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image);
		WindowManager manager = getWindowManager();
		window_width = manager.getDefaultDisplay().getWidth();
		window_height = manager.getDefaultDisplay().getHeight();
		dragImageView = (DragImageView) findViewById(R.id.big_image);
		String file_path = getIntent().getStringExtra("file_path");
		// decodeFile returns null when the file cannot be decoded, and the view then gets no
		// image.
		dragImageView.setImageBitmap(BitmapFactory.decodeFile(file_path));
		dragImageView.setmActivity(BigImageActivity.this);

		viewTreeObserver = dragImageView.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (state_height == 0) {
					// 获取状况栏高度
					Rect frame = new Rect();
					// The visible frame's top edge is the status bar height; for example a window
					// height of 1920 and a top of 72 give a screen height of 1848.
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					state_height = frame.top;
					dragImageView.setScreen_H(window_height - state_height);
					dragImageView.setScreen_W(window_width);
				}

			}
		});
		dragImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentTime = System.currentTimeMillis();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 当前时间lastClickTime大于500毫秒重新记录时间
					if (0 < currentTime - lastClickTime && currentTime - lastClickTime < 500) {
						finish();
						return true;
					}
					lastClickTime = currentTime;
					// Returning false lets the view's own touch handling receive the event.
					return false;
				}
				return false;
			}
		});
	}

}
