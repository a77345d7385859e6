/*
 * Covers OpenAccountActivity and AccountListActivity. OpenAccountActivity picks a bank web page by
 * the "flag" extra, loads it into a WebView and exposes native bridges that the page calls for
 * photos, live and video signing, and returning to the app. AccountListActivity shows the user's
 * account or a NoAccountFragment. open() waits until the WebView has a URL or the activity is
 * finishing, since the URL is only built after an asynchronous request. Every test logs in first
 * except the one that expects that request to fail.
 */
package com.draretia.circle.page.ebank;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F1 e账通页面及其原生桥, F2 我的账户 (有 / 无 e账户). */
@RunWith(AppTestRunner.class)
public class EbankTest {

	@Before
	public void setUp() {
		reset();
	}

	private static OpenAccountActivity open(String flag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OpenAccountActivity.class).putExtra("flag", flag);
		OpenAccountActivity a = Robolectric.buildActivity(OpenAccountActivity.class, i).setup().get();
		// The wait ends either on a loaded URL or on the activity closing after a failed request;
		// refusedSecretClosesWithConnectionFailure needs the second outcome.
		await(() -> url(a) != null || a.isFinishing());
		return a;
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webView);
	}

	private static String url(Activity a) {
		return TestEnv.url(web(a));
	}

	/** 运行页面要的相机 (替身), 等到页面收到 javascript 回调; 返回相机页:它的 tag */
	private static String photo(OpenAccountActivity a, int type, String callback) {
		Intent cam = TestEnv.photo(a, web(a), type, callback);
		// The result is the camera activity's class name plus ":" and its "tag" extra, with -1
		// when no tag was set. The id-card camera therefore reads "…:-1".
		return cam.getComponent().getClassName() + ":" + cam.getIntExtra("tag", -1);
	}

	private static boolean jpeg(String b64) {
		byte[] b = Base64.decode(b64, Base64.DEFAULT);
		// Base64 payloads are decoded and checked for the JPEG start marker 0xFF 0xD8. Masking
		// with 0xff turns the signed bytes into 0–255 so they can be compared with 0xff.
		return (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
	}

	@Test
	public void eachFlagLoadsItsBankPage() throws Exception {
		login("13800000000", "123456");
		OpenAccountActivity a = open("1");
		// The URL is passed as the assertion message so that a mismatch prints what was actually
		// loaded.
		assertTrue(url(a), url(a).startsWith("https://direct.lorratia.com/i2dbank-portal4h/acctmanage/eAcctHome.jhtml?thirdCor=03&encryptParameter="));
		// Calling onPageFinished directly simulates the end of the load, which is when the
		// activity shows the WebView and hides the nodata view.
		shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), url(a));
		assertEquals(View.VISIBLE, web(a).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());

		// Flag "-1" and flag "0" choose different pages under the same portal and with the same
		// thirdCor parameter as flag "1".
		a = open("-1");
		assertTrue(url(a).startsWith("https://direct.lorratia.com/i2dbank-portal4h/custom/wallet.jhtml?thirdCor=03&"));
		a = open("0");
		assertTrue(url(a).startsWith("https://direct.lorratia.com/i2dbank-portal4h/account/openAccountPrompt.jhtml?thirdCor=03&"));
	}

	@Test
	public void bridgeTakesPhotosAndAnswersThePage() throws Exception {
		login("13800000000", "123456");
		OpenAccountActivity a = open("0");
		assertEquals("com.wms.micropattern.moduleidcard.activity.IdcardCameraActivity:-1", photo(a, 1, "receiveImage"));
		// The callback URL carries its arguments in single quotes, so splitting on ' puts the
		// quoted arguments at odd indexes. For type 1, parts[3] and parts[5] are two JPEG images.
		String[] parts = url(a).split("'");
		assertTrue(jpeg(parts[3]) && jpeg(parts[5]));
		// Type 2 opens the face camera with tag 0 and returns a single image at index 3. Type 3
		// opens the same camera with tag 2.
		assertEquals("com.example.mpidfacerecog_gz.CameraActivity:0", photo(a, 2, "receiveFaceImage"));
		assertTrue(jpeg(url(a).split("'")[3]));
		assertEquals("com.example.mpidfacerecog_gz.CameraActivity:2", photo(a, 3, "receiveBankImage"));

		cancelPhoto(a, web(a));
	}

	@Test
	public void bridgeSignsLiveAndVideoChecksAndBackToNative() {
		login("13800000000", "123456");
		OpenAccountActivity a = open("0");
		signLiveVideo(web(a), "ACCT20240501");
		signOffline(web(a));
		((OpenAccountActivity.Finish) shadowOf(web(a)).getJavascriptInterface("Phone")).backToNative("");
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusedSecretClosesWithConnectionFailure() {
		// Without a login the request for the encrypted parameter fails, so the screen closes at
		// once with the connection-failure toast.
		OpenAccountActivity a = open("1");
		assertTrue(a.isFinishing());
		assertEquals("连接失败,请检查网络或联系客服", ShadowToast.getTextOfLatestToast());
	}

	private static AccountListActivity accounts() {
		AccountListActivity a = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		// Waits until the container holds a fragment whose view has been created, then idles once
		// more so its list adapter is filled.
		await(() -> a.getFragmentManager().findFragmentById(R.id.fragmentContainer) != null
				&& a.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView() != null);
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static String nextFlag(Activity a) {
		return started(a, OpenAccountActivity.class).getStringExtra("flag");
	}

	@Test
	public void accountListShowsTheOpenAccount() {
		login("13800000000", "123456");
		AccountListActivity a = accounts();
		assertEquals("我的账户", text(a, R.id.title));
		ListView list = list(a);
		// The logged-in user has one account row. Tapping it reopens the bank page with flag "1",
		// and the add button only toasts because an e-account already exists.
		assertEquals(1, list.getAdapter().getCount());
		TextView row = (TextView) row(list, 0);
		assertEquals("6230580000001001", row.getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals("1", nextFlag(a));
		a.findViewById(R.id.add_account).performClick();
		assertEquals("您已经开通e账户", ShadowToast.getTextOfLatestToast());
		// The shown account number is also saved in preferences under the key "lorraTia_account".
		assertEquals("6230580000001001", SPUtils.get(a, "lorraTia_account", ""));
	}

	@Test
	public void accountListWithoutAccountOffersToOpenOne() {
		login("13900000002", "123456");
		AccountListActivity a = accounts();
		// A user without an account gets NoAccountFragment. Both its add button and the iv image
		// then open the bank page with flag "0".
		assertTrue(a.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof NoAccountFragment);
		a.findViewById(R.id.add_account).performClick();
		assertEquals("0", nextFlag(a));
		a.findViewById(R.id.iv).performClick();
		assertEquals("0", nextFlag(a));
	}
}
