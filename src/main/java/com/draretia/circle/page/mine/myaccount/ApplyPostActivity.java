/*
 * Shows a static screen from the apply-POS layout, adding no fields, listeners or requests beyond
 * what the base activity does.
 */
package com.draretia.circle.page.mine.myaccount;

import android.os.Bundle;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;

/**
 * 申请POS机页
 *
 */
public class ApplyPostActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_pos);
	}
}
