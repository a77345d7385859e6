package com.draretia.circle.base;

import android.app.Activity;
import android.content.Intent;

import com.draretia.circle.util.CommonUtils;

import org.json.JSONObject;

/**
 * 银联支付页面的基类：子类拉起银联控件，结果在 onActivityResult 中按控件约定读取
 * （extra "pay_result" 为 success/fail/cancel，成功时 "result_data" 带 data 与 sign 交给 verify 验签）。
 */
public abstract class BasePayActivity extends BaseActivity {

	/** 银联控件环境："00" 正式环境 */
	protected String mMode = "00";

	public abstract void doStartUnionPayPlugin(Activity activity, String tn, String mode);

	public abstract void verify(String dataOrg, String sign, String mMode);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null || data.getExtras() == null) {
			return;
		}
		String result = data.getExtras().getString("pay_result");
		if ("success".equalsIgnoreCase(result)) {
			String resultData = data.getExtras().getString("result_data");
			if (resultData != null) {
				try {
					JSONObject jb = new JSONObject(resultData);
					verify(jb.getString("data"), jb.getString("sign"), mMode);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			CommonUtils.showToast(this, "支付成功！");
		} else if ("fail".equalsIgnoreCase(result)) {
			CommonUtils.showToast(this, "支付失败！");
		} else if ("cancel".equalsIgnoreCase(result)) {
			CommonUtils.showToast(this, "用户取消了支付");
		}
	}
}
