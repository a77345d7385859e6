/*
 * Declares the two steps a pay screen supplies: launching the pay plugin with tn and mode, and
 * checking the returned data against sign.
 */
package com.draretia.circle.base;

import android.app.Activity;

/**
 * 银联支付页面的基类：子类拉起银联控件（doStartUnionPayPlugin），并对控件返回的 data 与 sign 验签（verify）。
 */
public abstract class BasePayActivity extends BaseActivity {

	public abstract void doStartUnionPayPlugin(Activity activity, String tn, String mode);

	public abstract void verify(String dataOrg, String sign, String mMode);
}
