/*
 * Confirmation screen shown after a phone number change; xUtils binds the annotated click handler,
 * and both the back and confirm buttons simply close it.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.view.View;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改手机号成功页：返回或“完成”即关闭。
 */
public class ModifyPhoneFinishActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_phone_finish);
		// Must come after setContentView, because injection looks up the annotated view ids in the
		// inflated layout.
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.btn_confirm })
	public void onClick(View v) {
		finish();
	}
}
