/*
 * Pays a property bill inside a WebView showing the bank's payment page. onCreate first asks
 * DoSecret for the bank account parameters, then builds the payment URL from them and the
 * paymentId and totalAmount extras. The page reports its outcome through the JavaScript object
 * registered as Phone, which decides the activity result and closes the screen. The WebView
 * becomes visible once a page finishes loading, back presses walk the web history first, and the
 * view is destroyed with the activity.
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.widget.NoDataView;

/**
 * 广州农商银行e账通支付一笔物业账单（extra "paymentId"、"totalAmount"）。
 * 先取e账户加密参数，再在WebView里打开银行支付页；支付页通过JS接口
 * Phone.backToNative("success")通知支付成功，此时返回RESULT_OK，其他结果按取消返回。
 */
@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
public class GZRCBankPayActivity extends BaseActivity {

	/** 银行支付页，接在BankAccount.url后面 */
	private static final String PAY_PATH = "/i2dbank-portal4h/custom/payment.jhtml";

	private WebView webView;
	private NoDataView noDataV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_html_layout);
		noDataV = new NoDataView(findViewById(R.id.nodata));
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Registered before any URL is loaded, so the bank page can reach Phone.backToNative from
		// its first script.
		webView.addJavascriptInterface(new Phone(), "Phone");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs on every finished load, including later navigations inside the bank pages.
				noDataV.hide();
				webView.setVisibility(View.VISIBLE);
			}
		});
		final String paymentId = getIntent().getStringExtra("paymentId");
		final String totalAmount = getIntent().getStringExtra("totalAmount");
		DoSecret doSecret = new DoSecret(this);
		doSecret.setOnSuccess(new DoSecret.OnSuccess() {
			@Override
			public void doSth(BankAccount bankAccount) {
				// A null account means the parameter request did not succeed; the screen closes
				// without setting a result, so the caller sees a cancel.
				if (bankAccount == null) {
					CommonUtils.showToast(activity, "连接失败,请检查网络或联系客服");
					finish();
					return;
				}
				// Values are appended as received: with url U and thirdCor T the request is U +
				// PAY_PATH + "?thirdCor=T&encryptParameter=...&paymentId=...&totalAmount=...".
				webView.loadUrl(bankAccount.getUrl() + PAY_PATH + "?thirdCor=" + bankAccount.getThirdCor()
						+ "&encryptParameter=" + bankAccount.getEncryptParameter() + "&paymentId=" + paymentId
						+ "&totalAmount=" + totalAmount);
			}
		});
		// Starts the asynchronous request; the WebView stays empty until the callback above runs.
		doSecret.doPost();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves within the bank pages while history exists and only leaves the activity from
		// the first page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	/** 银行页面回调：支付结束回到App */
	class Phone {
		@JavascriptInterface
		public void backToNative(final String result) {
			// JavaScript interface methods are called off the UI thread, so the toast and finish
			// are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Any result other than "success", compared ignoring case, closes without
					// RESULT_OK and the caller treats it as cancelled.
					if ("success".equalsIgnoreCase(result)) {
						CommonUtils.showToast(activity, "支付成功");
						setResult(RESULT_OK);
					}
					finish();
				}
			});
		}
	}
}
