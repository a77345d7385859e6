/*
 * Static screen whose layout shows a download QR code; its only behaviour is closing from the back
 * button, bound through xUtils annotation injection.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.view.View;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 推荐安装：页面展示下载二维码。
 */
public class RecommendInstallActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_install);
		// Runs after setContentView so the back view exists when the @OnClick handler is bound.
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}
}
