package com.draretia.circle.page.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 推荐安装：页面展示下载二维码，分享按钮把推荐语通过系统分享发给朋友。
 */
public class RecommendInstallActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_install);
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.share })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, "推荐你安装“" + getString(R.string.app_name) + "”，扫描二维码即可下载。");
			startActivity(Intent.createChooser(intent, "分享到"));
			break;
		}
	}
}
