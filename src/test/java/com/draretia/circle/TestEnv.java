/*
 * Provides shared test plumbing. It starts the backend server once per JVM as a separate java
 * process, and its helpers drive the app by typing, clicking and waiting. Requests run on worker
 * threads and post their callbacks to Robolectric's paused main looper, so every wait goes through
 * await, which idles that looper until a condition holds. Server-side effects are checked by
 * reading the server's log file in smsCode, served and answered. reset, login, sessionLost and
 * failNextRequest control the session by swapping or nulling MyApp.client, the shared HTTP client.
 */
package com.draretia.circle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试环境: 后台替身 (stubs/server) 在自己的进程里运行, 日志写到 target/stub.log;
 * 请求在工作线程上跑完后, 回调排在暂停的主 Looper 上, await 推动它直到条件成立.
 * 下面还有各测试类共用的小帮手 (打字, 点击取提示, 打开下一页, 读文字, 直接调后台...).
 */
public final class TestEnv {
	/**
	 * Holds the server address, which can be overridden with a system property; it is also passed
	 * on to the child process.
	 */
	private static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");
	public static final File LOG = new File("target/stub.log");
	/** e账通网页调原生功能的地址前缀. */
	public static final String ZX = "zxbank://direct.lorratia.com/";

	private TestEnv() {
	}

	/**
	 * Reuses a server already listening on port 443. Otherwise it launches the server class with
	 * this JVM's java binary and classpath, logs to LOG, kills the process at JVM exit, and polls
	 * for up to 300 × 50 ms = 15 s for the port to open. It is synchronized so that concurrent
	 * callers never start two processes.
	 */
	public static synchronized void startServer() {
		if (open()) {
			return;
		}
		try {
			String java = System.getProperty("java.home") + "/bin/java";
			final Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dstub.addr=" + ADDR,
					"-Dstub.keystore=target/stub.jks", "-Dstdout.encoding=UTF-8", "-Dfile.encoding=UTF-8",
					"com.draretia.stub.StubServer").redirectErrorStream(true).redirectOutput(LOG).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 300 && !open(); i++) {
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		if (!open()) {
			throw new IllegalStateException("stub server did not start, see " + LOG);
		}
	}

	/**
	 * A listening port counts as running; a failed connect or a 200 ms timeout counts as not
	 * running.
	 */
	private static boolean open() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ADDR, 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 用例开始: 替身在跑, 没有会话和缓存的用户, 没有提示. */
	public static void reset() {
		startServer();
		// Nulling MyApp.client drops its cookie store, so the next request gets a new client
		// without a session.
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
		ShadowToast.reset();
	}

	/** 推动主 Looper, 直到条件成立 (最多 15 秒). */
	public static void await(BooleanSupplier done) {
		// The looper is idled before each check, and the 20 ms sleep gives worker threads time to
		// post. On timeout the test fails with an AssertionError.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** 像用户一样在登录页登录 (新的会话), 等到登录页关闭. */
	public static void login(String user, String password) {
		startServer();
		// A null client gives this login a new session, discarding any cookie left from earlier.
		MyApp.client = null;
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.accountEdt)).setText(user);
		((EditText) a.findViewById(R.id.pwdEdt)).setText(password);
		a.findViewById(R.id.login_btn).performClick();
		await(a::isFinishing);
	}

	/** 丢掉已启动而没人取走的页面 (如登录页启动的主页). */
	public static void clearStarted() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	private static String log() {
		try {
			return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 替身把短信验证码写进日志而不是发到手机: 取给这个号码的最后一条. */
	public static String smsCode(String mobile) {
		// MULTILINE makes $ match at each line end. The 4 to 6 digits ending the last line that
		// mentions this number win, so a resent code replaces an earlier one. The result is null
		// if no code was logged.
		Matcher m = Pattern.compile("SMS to " + mobile + " .*?(\\d{4,6})\\s*$", Pattern.MULTILINE).matcher(log());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** 替身日志里某段文字出现的次数 (答过的请求, 存下的上传). */
	public static int served(String text) {
		// text is used as a regex. The limit -1 keeps trailing empty pieces, so matches at the end
		// still count. Example: splitting "a x a" on "a" gives 3 pieces, so the count is 2.
		return log().split(text, -1).length - 1;
	}

	/** 一个没用过的手机号. */
	public static String newPhone(String prefix) {
		// Appends eight digits from System.nanoTime. With prefix 147 and nanoTime 123456789012,
		// the remainder is 56789012 and the result is 14756789012.
		return prefix + String.format("%08d", System.nanoTime() % 100000000);
	}

	/** 用注册页注册一个新号码 (用户名即手机号, 密码 abc123, 姓名 测试), 返回手机号. */
	public static String register() {
		String phone = newPhone("147");
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.et_phone, phone);
		// clickForToast waits for the send-code toast, so by the time it returns the code is
		// already in the log for smsCode.
		clickForToast(r, R.id.identifyCode);
		type(r, R.id.et_identifyCode, smsCode(phone));
		type(r, R.id.et_ID, "440101199001011234");
		type(r, R.id.et_realName, "测试");
		type(r, R.id.et_username, phone);
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		assertEquals("注册成功", clickForToast(r, R.id.btn_register));
		return phone;
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 验证码倒计时线程在用例结束后还要往主线程发 120 秒消息: 结束时 (AppTestRunner) 把这些页面的 handler 换成不做事的. */
	private static final List<Activity> clicked = new ArrayList<>();

	/**
	 * Replaces each recorded activity's own field named handler with a plain main-looper Handler,
	 * whose messages then do nothing. getDeclaredField sees only fields of the activity's own
	 * class. The list is cleared so the next test starts empty.
	 */
	public static void muteCountdowns() {
		for (Activity a : clicked) {
			try {
				Field f = a.getClass().getDeclaredField("handler");
				f.setAccessible(true);
				f.set(a, new Handler(Looper.getMainLooper()));
			} catch (NoSuchFieldException e) {
				// 没有倒计时的页面
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		clicked.clear();
	}

	/** 点击后等到出现一条新的提示, 返回它. */
	public static String clickForToast(Activity a, int id) {
		// Recording the activity lets muteCountdowns silence its countdown when the test ends.
		// Resetting toasts first ensures the awaited toast came from this click; a click that
		// shows no toast fails after 15 s.
		clicked.add(a);
		ShadowToast.reset();
		a.findViewById(id).performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** 等到 from 启动下一个页面, 检查它是 expected (null 不检查), 返回它的 intent. */
	public static Intent started(Activity from, Class<?> expected) {
		// peek waits without consuming the intent; getNext then removes it, so a later call sees
		// the following start.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		if (expected != null) {
			assertEquals(expected.getName(), i.getComponent().getClassName());
		}
		return i;
	}

	/** 同上, 再把这个页面建起来. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		return build(started(from, expected));
	}

	/** 建起 intent 指向的页面. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T build(Intent i) {
		try {
			// setup runs the full create, start and resume sequence on the activity named by the
			// intent.
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** 页面上的 (可刷新) 列表. */
	public static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.can_content_view);
	}

	/** 列表第 pos 行画出的视图. */
	public static View row(AdapterView<?> lv, int pos) {
		// Asks the adapter for a new view with no recycled one, so the row is built even if the
		// list never laid it out.
		return lv.getAdapter().getView(pos, null, lv);
	}

	/** 手指在刷新布局上从 from 拖到 to (先按下, 十步移动, 松开). */
	public static void drag(Activity a, float from, float to) {
		View v = a.findViewById(R.id.refresh);
		long t = SystemClock.uptimeMillis();
		// All events share the down time t. Ten moves 10 ms apart cover equal steps; for example,
		// from 500 to 100 they land at 460, 420 and so on down to 100. The up comes at t + 120 at
		// the target.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, to, 0));
		ShadowLooper.idleMainLooper();
	}

	/** 把列表拉到底, 在底部向上拉, 松手触发加载更多. */
	public static void pullUp(Activity a) {
		ListView lv = list(a);
		// Scrolls to the last row first, then drags up 400 px starting 10 px above the bottom of
		// the refresh layout.
		lv.setSelection(lv.getCount() - 1);
		ShadowLooper.idleMainLooper();
		float y = a.findViewById(R.id.refresh).getHeight() - 10;
		drag(a, y, y - 400);
	}

	/** 断网时上拉加载更多, 等列表收回原位 (加载以失败结束) 后恢复网络. */
	public static void pullUpOffline(Activity a) {
		offline(true);
		try {
			pullUp(a);
			// A list back at translation 0 means the load has ended. The finally block restores
			// the network even when the wait fails.
			await(() -> list(a).getTranslationY() == 0);
		} finally {
			offline(false);
		}
	}

	/** 用应用的客户端 (带会话) 直接调后台, 等到答复; 返回正文 (失败时 "failed: " 加原因). */
	public static String send(HttpRequest.HttpMethod method, String url, RequestParams p) {
		// The one-element array lets the callback hand back its result. It stays null until either
		// callback runs on the main looper, which await drives.
		final String[] out = new String[1];
		XutilsHttpClient.getInstance(RuntimeEnvironment.getApplication()).send(method, url, p, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> r) {
				out[0] = r.result;
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				out[0] = "failed: " + msg;
			}
		});
		await(() -> out[0] != null);
		return out[0];
	}

	/** 同上, POST 表单 (名, 值, 名, 值...). */
	public static String post(String url, String... kv) {
		RequestParams p = new RequestParams();
		// kv holds name, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < kv.length; i += 2) {
			p.addBodyParameter(kv[i], kv[i + 1]);
		}
		return send(HttpRequest.HttpMethod.POST, url, p);
	}

	/** 替身上不经过本应用的请求 (顾客的付款页, 注册, 运营方审核), 返回答复正文. */
	public static String postOutsideApp(String path, String form) throws Exception {
		// Goes over https to NetConstant.IP on its own connection, so it carries none of the app's
		// cookies. A non-200 answer fails the test, and the \A delimiter reads the whole body as
		// one token.
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + NetConstant.IP + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** 像 WebView 一样取页面. */
	public static String fetch(String url) {
		// Reads the whole body and decodes it as UTF-8; any error becomes an
		// IllegalStateException.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				out.write(b);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** 写一张真的 JPEG (蓝色 64x48). */
	public static void writeJpeg(File out) throws Exception {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		}
	}

	/** 页面刚为结果启动了相机: 相机把照片写到要求的位置, 交回 RESULT_OK. */
	public static void camera(Activity a) throws Exception {
		// Takes the intent the page started for a result and writes a real JPEG at the
		// EXTRA_OUTPUT file path, creating folders as needed. It then answers RESULT_OK with no
		// data intent, as a camera that writes to the given location does.
		Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		File out = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		writeJpeg(out);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
	}

	/** 网页跳到一个地址, 如同网页里的链接. */
	public static void go(WebView w, String u) {
		// Calls the WebView client's shouldOverrideUrlLoading directly, so the page's handling of
		// the address runs as if a link had been followed.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, u);
	}

	/** WebView 最后载入的地址 (javascript 回调也在这里). */
	public static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** 网页要拍照: 运行 host 启动的相机 (替身), 把结果交回 host, 等页面收到 javascript 回调; 返回启动相机的 intent. */
	public static Intent photo(Activity host, WebView w, int type, String callback) {
		go(w, ZX + "carema/takePhoto/photoType/" + type);
		Intent cam = shadowOf(host).getNextStartedActivityForResult().intent;
		// The camera activity started by the host is built for real, and its result code and
		// intent are passed back. The wait ends when the WebView loads a javascript call to
		// callback whose first argument is type.
		Activity c = build(cam);
		shadowOf(host).receiveResult(cam, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		await(() -> url(w) != null && url(w).startsWith("javascript:" + callback + "('" + type + "','"));
		return cam;
	}

	/** 网页要拍二代证, 用户在相机里取消. */
	public static void cancelPhoto(Activity host, WebView w) {
		go(w, ZX + "carema/takePhoto/photoType/1");
		// Answers the camera request with RESULT_CANCELED and expects the cancel toast at once.
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("二代证检测取消", ShadowToast.getTextOfLatestToast());
	}

	/** 签名 (签的是 data 加时间), 活体, 视频: 页面得到各自的 javascript 回调. */
	public static void signLiveVideo(WebView w, String data) {
		go(w, ZX + "sign/getEncryptData/signPreData/" + data);
		await(() -> url(w) != null && url(w).startsWith("javascript:receiveSignEncryptData('"));
		// The first single-quoted argument of the callback is Base64 text. Decoded, it must be
		// data, a bar and 14 digits for the time; data goes into the regex unescaped.
		String signed = new String(Base64.decode(url(w).split("'")[1], Base64.DEFAULT), StandardCharsets.UTF_8);
		assertTrue(signed, signed.matches(data + "\\|\\d{14}"));
		go(w, ZX + "dynamicExamination");
		assertEquals("活体认证", ShadowToast.getTextOfLatestToast());
		// The liveness and video requests each show a toast and call back with null.
		assertEquals("javascript:receiveDynamicData(null)", url(w));
		go(w, ZX + "videoAuthentication");
		assertEquals("视频认证", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:receiveVideoData(null)", url(w));
	}

	/** 网络不通 (true) / 恢复: 应用的 https 请求经一个不存在的代理, 全部失败. */
	public static void offline(boolean off) {
		if (off) {
			// Points the https proxy at loopback port 1 so the app's https connections fail; the
			// plain http proxy settings are left alone.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", "1");
		} else {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	/** 会话失效, 应用存的密码换成 password: 不对时静默登录失败, 对时成功. */
	public static void sessionLost(String password) {
		// Dropping the client also drops its cookies, so the app's next request needs a silent
		// re-login with the stored password.
		MyApp.client = null;
		MyApp.sp.edit().putString("password", password).commit();
	}

	/** 签名时取加密协议断网 (app 的主机不通, 银行的照常): 页面得到 null 的签名回调. */
	public static void signOffline(WebView w) {
		int before = served("queryOpenAccountStatus");
		go(w, ZX + "sign/getEncryptData/signPreData/P2");
		// 密钥请求答过之后 app 主机上只剩取加密协议的请求
		await(() -> served("queryOpenAccountStatus") > before);
		offline(true);
		// Java applies http.nonProxyHosts to https as well, so the host named in ZX bypasses the
		// dead proxy and only requests to the app host fail.
		System.setProperty("http.nonProxyHosts", "direct.lorratia.com");
		try {
			await(() -> "javascript:receiveSignEncryptData(null)".equals(url(w)));
		} finally {
			offline(false);
			System.clearProperty("http.nonProxyHosts");
		}
	}

	/** 应用的下一个请求断网失败 (onFailure), 之后的请求照常经原来的客户端 (带会话) 发出. */
	public static void failNextRequest() {
		// Getting the real client first creates it if needed, so the session survives. The
		// replacement's send puts the real client back before failing, so only one request fails.
		// onFailure is posted to the main looper, so it arrives later, as a network failure would.
		final HttpUtils real = XutilsHttpClient.getInstance(RuntimeEnvironment.getApplication());
		MyApp.client = new HttpUtils() {
			@Override
			public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
				MyApp.client = real;
				callBack.onStart();
				new Handler(Looper.getMainLooper()).post(() -> callBack.onFailure(new HttpException("断网", null), "断网"));
			}
		};
	}

	/** 等到替身答过 n 个 text 请求 (见 served), 再等半秒让它们的回调落到主线程. */
	public static void answered(String text, int n) {
		// served must equal n exactly. The second await keeps idling the looper for another 500 ms
		// of real time.
		await(() -> served(text) == n);
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
	}
}
