/*
 * Full-screen viewer that loads the image at the "uri" extra through ImageLoaderUtils and closes
 * on a tap with a custom exit animation.
 */
package com.draretia.circle.page.property;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.util.ImageLoaderUtils;

/**
 * 全屏查看一张网络图片（extra "uri"），点击图片关闭。
 */
public class ImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		ImageView image = (ImageView) findViewById(R.id.image);
		// Uses the small-image options, so loading, empty and failed states all show the same
		// placeholder.
		ImageLoaderUtils.displayFromHttp(getIntent().getStringExtra("uri"), image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow super.finish to replace the default exit transition; every close path goes
		// through here.
		overridePendingTransition(0, R.anim.image_activity_hide);
	}
}
