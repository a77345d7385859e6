package com.draretia.circle.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.page.mine.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F3 没有页面承载的银行 fragment: 放进一个普通的宿主 Activity, 与 F1 相同的原生桥和登录检查. */
@RunWith(RobolectricTestRunner.class)
public class BankFragmentTest {
	private static final String ZX = "zxbank://direct.lorratia.com/";
	private FragmentActivity host;
	private WebView web;

	@Before
	public void setUp() {
		TestEnv.startServer();
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
	}

	/** 像 FragmentManager 那样把 fragment 放进宿主 */
	private void host(Fragment f) {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		web = (WebView) f.getView().findViewById(R.id.webView);
	}

	private String url() {
		return shadowOf(web).getLastLoadedUrl();
	}

	private void go(String u) {
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, u);
	}

	/** 相机 (替身) 经宿主把结果交回 fragment, 等页面收到回调; 返回回调的参数 */
	private String[] photo(int type, String callback) throws Exception {
		go(ZX + "carema/takePhoto/photoType/" + type);
		IntentForResult cam = shadowOf(host).getNextStartedActivityForResult();
		Activity c = Robolectric.buildActivity(Class.forName(cam.intent.getComponent().getClassName()).asSubclass(Activity.class),
				cam.intent).setup().get();
		shadowOf(host).receiveResult(cam.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		TestEnv.await(() -> url() != null && url().startsWith("javascript:" + callback + "('" + type + "','"));
		String[] args = url().split("'");
		assertTrue(Base64.decode(args[3], Base64.DEFAULT).length > 100);
		return args;
	}

	/** 签名, 活体, 视频: 页面得到各自的 javascript 回调 */
	private void signLiveVideo() {
		go(ZX + "sign/getEncryptData/signPreData/P1");
		TestEnv.await(() -> url() != null && url().startsWith("javascript:receiveSignEncryptData('"));
		assertTrue(new String(Base64.decode(url().split("'")[1], Base64.DEFAULT), StandardCharsets.UTF_8).matches("P1\\|\\d{14}"));
		go(ZX + "dynamicExamination");
		assertEquals("活体认证", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:receiveDynamicData(null)", url());
		go(ZX + "videoAuthentication");
		assertEquals("视频认证", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:receiveVideoData(null)", url());
	}

	@Test
	public void bankFinanceLoadsTheWalletWithTheBridge() throws Exception {
		TestEnv.login("13800000000", "123456");
		host(new BankFinanceFragment());
		TestEnv.await(() -> url() != null);
		assertTrue(url().startsWith("https://direct.lorratia.com/i2dbank-portal4h/custom/wallet.jhtml?thirdCor=03&encryptParameter="));
		assertTrue(Base64.decode(photo(1, "receiveImage")[5], Base64.DEFAULT).length > 100);
		photo(3, "receiveBankImage");
		signLiveVideo();
	}

	@Test
	public void bankFinanceAsksToLogInOrShowsConnectionFailure() {
		MyApp.editor.putBoolean("login_status", false).commit();
		host(new BankFinanceFragment());
		Intent login = shadowOf(host).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("bankFinanceFragment", false));
		assertNull(url());

		MyApp.editor.putBoolean("login_status", true).commit();
		host(new BankFinanceFragment());
		TestEnv.await(() -> host.findViewById(R.id.tv_wifiStatus).getVisibility() == View.VISIBLE);
		assertEquals("连接失败,请检查网络或联系客服", ShadowToast.getTextOfLatestToast());
		assertNull(url());
	}

	@Test
	public void lorraTiaOnlyBridges() throws Exception {
		TestEnv.login("13800000000", "123456");
		host(new LorraTiaFragment());
		ShadowLooper.idleMainLooper();
		assertNull(url());
		photo(2, "receiveFaceImage");
		go(ZX + "carema/takePhoto/photoType/1");
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("二代证检测取消", ShadowToast.getTextOfLatestToast());
		signLiveVideo();
	}
}
