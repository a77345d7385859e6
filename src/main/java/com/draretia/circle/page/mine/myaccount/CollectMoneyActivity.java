/*
 * Offers two ways to collect money: the POS button opens POSTerminalActivity, the QR button opens
 * ErWeiMaPayActivity, and back closes the screen. Clicks are bound through xUtils annotations, so
 * ViewUtils.inject must run after setContentView has inflated the buttons.
 */
package com.draretia.circle.page.mine.myaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 收款页
 * 
 */
public class CollectMoneyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_money);
		ViewUtils.inject(this);
	}

	@OnClick({ R.id.back, R.id.tv_pos, R.id.tv_erweimaPay })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_pos:
			startActivity(new Intent(this, POSTerminalActivity.class));
			break;
		case R.id.tv_erweimaPay:
			startActivity(new Intent(this, ErWeiMaPayActivity.class));
			break;
		}
	}
}
