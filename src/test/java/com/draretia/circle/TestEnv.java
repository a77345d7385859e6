package com.draretia.circle;

import android.widget.EditText;

import com.draretia.circle.base.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 测试环境: 后台替身 (stubs/server) 在自己的进程里运行, 日志写到 target/stub.log;
 * 请求在工作线程上跑完后, 回调排在暂停的主 Looper 上, await 推动它直到条件成立.
 */
public final class TestEnv {
	private static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");
	public static final File LOG = new File("target/stub.log");

	private TestEnv() {
	}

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

	private static boolean open() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ADDR, 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 推动主 Looper, 直到条件成立 (最多 15 秒). */
	public static void await(BooleanSupplier done) {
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
		MyApp.client = null;
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.accountEdt)).setText(user);
		((EditText) a.findViewById(R.id.pwdEdt)).setText(password);
		a.findViewById(R.id.login_btn).performClick();
		await(a::isFinishing);
	}

	/** 替身把短信验证码写进日志而不是发到手机: 取给这个号码的最后一条. */
	public static String smsCode(String mobile) {
		try {
			String log = new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("SMS to " + mobile + " .*?(\\d{4,6})\\s*$", Pattern.MULTILINE).matcher(log);
			String code = null;
			while (m.find()) {
				code = m.group(1);
			}
			return code;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
