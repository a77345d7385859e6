/*
 * Hosts the bank fragments in a plain FragmentActivity and drives their WebView through TestEnv
 * helpers. They wait for the loaded URL, feed camera results back through the host and run the
 * signing calls. host() sets the shared host and web fields that photo() and the tests read, so it
 * must run first. reset() before each test clears the previous login and preference state.
 */
package com.draretia.circle.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F3 没有页面承载的银行 fragment: 放进一个普通的宿主 Activity, 与 F1 相同的原生桥和登录检查. */
@RunWith(AppTestRunner.class)
public class BankFragmentTest {
	private FragmentActivity host;
	private WebView web;

	@Before
	public void setUp() {
		reset();
	}

	/** 像 FragmentManager 那样把 fragment 放进宿主 */
	private void host(Fragment f) {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Running the pending transaction now makes f.getView() non-null on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		web = (WebView) f.getView().findViewById(R.id.webView);
	}

	/** 相机 (替身) 经宿主把结果交回 fragment, 等页面收到回调; 返回回调的参数 */
	private String[] photo(int type, String callback) {
		TestEnv.photo(host, web, type, callback);
		// Splitting the URL on single quotes puts the quoted callback arguments at odd indexes.
		// For "cb('a','b','c')" the pieces are "cb(", "a", ",", "b", ",", "c", ")", so args[3] is
		// "b" and args[5] is "c".
		String[] args = url(web).split("'");
		// The second argument must decode to more than 100 bytes of Base64 image data.
		assertTrue(Base64.decode(args[3], Base64.DEFAULT).length > 100);
		return args;
	}

	@Test
	public void bankFinanceLoadsTheWalletWithTheBridge() throws Exception {
		login("13800000000", "123456");
		host(new BankFinanceFragment());
		await(() -> url(web) != null);
		assertTrue(url(web).startsWith("https://direct.lorratia.com/i2dbank-portal4h/custom/wallet.jhtml?thirdCor=03&encryptParameter="));
		assertTrue(Base64.decode(photo(1, "receiveImage")[5], Base64.DEFAULT).length > 100);
		photo(3, "receiveBankImage");
		signLiveVideo(web, "P1");
		signOffline(web);
	}

	@Test
	public void bankFinanceAsksToLogInOrShowsConnectionFailure() {
		// When logged out, the fragment starts LoginActivity with the bankFinanceFragment flag and
		// loads no page.
		MyApp.editor.putBoolean("login_status", false).commit();
		host(new BankFinanceFragment());
		Intent login = started(host, LoginActivity.class);
		assertTrue(login.getBooleanExtra("bankFinanceFragment", false));
		assertNull(url(web));

		// The login flag is set but login() is not called, so the wallet request fails: the wifi
		// status view appears, a toast is shown and no URL is loaded.
		MyApp.editor.putBoolean("login_status", true).commit();
		host(new BankFinanceFragment());
		await(() -> host.findViewById(R.id.tv_wifiStatus).getVisibility() == View.VISIBLE);
		assertEquals("连接失败,请检查网络或联系客服", ShadowToast.getTextOfLatestToast());
		assertNull(url(web));
	}

	@Test
	public void lorraTiaOnlyBridges() throws Exception {
		login("13800000000", "123456");
		host(new LorraTiaFragment());
		// Even after the looper goes idle, LorraTiaFragment loads no URL. Only its native bridge
		// calls are exercised.
		ShadowLooper.idleMainLooper();
		assertNull(url(web));
		photo(2, "receiveFaceImage");
		cancelPhoto(host, web);
		signLiveVideo(web, "P1");
		signOffline(web);
	}
}
