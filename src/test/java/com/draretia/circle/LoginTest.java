package com.draretia.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draretia.circle.base.MyApp;
import com.draretia.circle.page.mine.CacheHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A2 登录, A3 短信验证码注册. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		TestEnv.startServer();
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
		ShadowToast.reset();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 点击后等到出现一条新的提示. */
	/** 验证码倒计时线程在用例结束后还要往主线程发 120 秒消息: 结束时把这些页面的 handler 换成不做事的. */
	private static final List<Activity> clicked = new ArrayList<>();

	@After
	public void muteCountdowns() throws IllegalAccessException {
		for (Activity a : clicked) {
			try {
				Field f = a.getClass().getDeclaredField("handler");
				f.setAccessible(true);
				f.set(a, new Handler(Looper.getMainLooper()));
			} catch (NoSuchFieldException e) {
				// 没有倒计时的页面
			}
		}
		clicked.clear();
	}

	private static String clickForToast(Activity a, int id) {
		clicked.add(a);
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestEnv.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	@Test
	public void loginOpensMainWithTheUserCached() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.accountEdt, " 13800000000 ");
		type(a, R.id.pwdEdt, "123456");
		a.findViewById(R.id.login_btn).performClick();
		TestEnv.await(a::isFinishing);
		next(a, MainActivity.class);
		assertEquals("13800000000", CacheHelper.getInstance().getUser().phone2);
		assertTrue(MyApp.getInstance().getLoginStatus());
		assertEquals("13800000000", MyApp.sp.getString("username", null));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.accountEdt, "");
		assertEquals("请输入账号", clickForToast(a, R.id.login_btn));
		type(a, R.id.accountEdt, "13800000000");
		type(a, R.id.pwdEdt, " ");
		assertEquals("请输入密码", clickForToast(a, R.id.login_btn));
		type(a, R.id.pwdEdt, "wrong1");
		assertEquals("用户名或密码错误", clickForToast(a, R.id.login_btn));
		assertTrue(a.findViewById(R.id.login_btn).isEnabled());
		assertFalse(a.isFinishing());
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertNull(CacheHelper.getInstance().getUser());
	}

	@Test
	public void registerWithSmsCodeThenLogIn() {
		String phone = "135" + String.format("%08d", System.nanoTime() % 100000000);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		RegisterActivity r = next(login, RegisterActivity.class);
		type(r, R.id.et_phone, phone);
		assertEquals("验证码已发送", clickForToast(r, R.id.identifyCode));
		TestEnv.await(() -> ((TextView) r.findViewById(R.id.identifyCode)).getText().toString().endsWith("秒"));
		assertFalse(r.findViewById(R.id.identifyCode).isEnabled());
		type(r, R.id.et_identifyCode, TestEnv.smsCode(phone));
		type(r, R.id.et_ID, "44010119900101123x");
		type(r, R.id.et_realName, "赵六");
		type(r, R.id.et_username, "u" + phone);
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		assertEquals("注册成功", clickForToast(r, R.id.btn_register));
		assertTrue(r.isFinishing());
		next(r, LoginActivity.class);
		TestEnv.login("u" + phone, "abc123");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
		assertEquals("44010119900101123X", CacheHelper.getInstance().getUser().idCard);
	}

	@Test
	public void registerChecksItsFieldsAndTheServerRefusesABadCode() {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入电话号码", clickForToast(r, R.id.identifyCode));
		type(r, R.id.et_phone, "12345678901");
		assertEquals("手机号码无效", clickForToast(r, R.id.identifyCode));
		assertEquals("手机号码无效", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_phone, "13800000000");
		assertEquals("该手机号已注册", clickForToast(r, R.id.identifyCode));
		String phone = "137" + String.format("%08d", System.nanoTime() % 100000000);
		type(r, R.id.et_phone, phone);
		assertEquals("请输入验证码", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_identifyCode, "000000");
		assertEquals("请输入身份证号", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_ID, "4401011990");
		assertEquals("身份证号格式不正确", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_ID, "440101199001011234");
		type(r, R.id.et_realName, "赵六");
		type(r, R.id.et_username, "v" + phone);
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc124");
		assertEquals("密码输入不一致，请重新输入", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_pwd, "123456");
		type(r, R.id.et_confirmPwd, "123456");
		assertEquals(r.getString(R.string.password_so_easy), clickForToast(r, R.id.btn_register));
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		type(r, R.id.et_email, "bad@mail");
		assertEquals("请输入正确格式的邮箱", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_email, "");
		assertEquals("验证码错误或已过期", clickForToast(r, R.id.btn_register));
		assertFalse(r.isFinishing());
	}
}
