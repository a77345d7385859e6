package com.draretia.circle.page.mine.myaccount;

import android.os.Bundle;
import android.view.View;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class TenantAuthenFinishActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenant_authen_finish);
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.tv_finish })
	public void onClick(View v) {
		switch (v.getId()) {
		// Both actions close the whole flow. The static references are set by the two earlier
		// screens' onCreate; they are null when only this screen was restored after the process
		// was killed.
		case R.id.tv_finish:
			if (TenantAuthenActivity.activity != null)
				TenantAuthenActivity.activity.finish();
			if (TenantAuthenPicActivity.activity != null)
				TenantAuthenPicActivity.activity.finish();
			finish();
			break;
		case R.id.back:
			if (TenantAuthenActivity.activity != null)
				TenantAuthenActivity.activity.finish();
			if (TenantAuthenPicActivity.activity != null)
				TenantAuthenPicActivity.activity.finish();
			finish();
			break;
		default:
			break;
		}
	}
}
