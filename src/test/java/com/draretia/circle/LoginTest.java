/*
 * Drives the login and registration screens against the backend and checks what they leave behind:
 * the cached user, the login status and the saved username. Registration reads the SMS code from
 * the server log through smsCode. The last test checks that a session id taken from a separate raw
 * login can be placed in the shared client with LoginHelper.setCookies.
 */
package com.draretia.circle;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.LoginHelper;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.util.XutilsHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;

/** A2 登录 (及会话 cookie), A3 短信验证码注册, H9 银行登录页返回主页. */
@RunWith(AppTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		reset();
	}

	@Test
	public void loginOpensMainWithTheUserCached() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The spaces around the account must be trimmed, since the saved username and the cached
		// phone come back without them.
		type(a, R.id.accountEdt, " 13800000000 ");
		type(a, R.id.pwdEdt, "123456");
		a.findViewById(R.id.login_btn).performClick();
		await(a::isFinishing);
		next(a, MainActivity.class);
		assertEquals("13800000000", CacheHelper.getInstance().getUser().phone2);
		assertTrue(MyApp.getInstance().getLoginStatus());
		assertEquals("13800000000", MyApp.sp.getString("username", null));
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPassword() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.accountEdt, "");
		// Checks run in order: an empty account, then a password of one space, which counts as
		// empty, then the server's refusal. The button must be enabled again afterwards.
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
		String phone = newPhone("199");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.register).performClick();
		RegisterActivity r = next(login, RegisterActivity.class);
		type(r, R.id.et_phone, phone);
		assertEquals("验证码已发送", clickForToast(r, R.id.identifyCode));
		// After the code is sent, the button counts down with text ending in 秒 and stays disabled.
		await(() -> text(r, R.id.identifyCode).endsWith("秒"));
		assertFalse(r.findViewById(R.id.identifyCode).isEnabled());
		type(r, R.id.et_identifyCode, smsCode(phone));
		// The lower-case x in the ID number must come back upper-case on the cached user.
		type(r, R.id.et_ID, "44010119900101123x");
		type(r, R.id.et_realName, "赵六");
		type(r, R.id.et_username, "u" + phone);
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		assertEquals("注册成功", clickForToast(r, R.id.btn_register));
		assertTrue(r.isFinishing());
		next(r, LoginActivity.class);
		// login builds a fresh client, so the new account's session starts from scratch.
		login("u" + phone, "abc123");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
		assertEquals("44010119900101123X", CacheHelper.getInstance().getUser().idCard);
	}

	@Test
	public void registerChecksItsFieldsAndTheServerRefusesABadCode() {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each click shows one toast, so the field checks are read off one at a time in the order
		// the page validates them: phone, code, ID number, matching passwords, password strength
		// and email. Only then is the server called, and it rejects a code it never sent.
		assertEquals("请输入电话号码", clickForToast(r, R.id.identifyCode));
		type(r, R.id.et_phone, "12345678901");
		assertEquals("手机号码无效", clickForToast(r, R.id.identifyCode));
		assertEquals("手机号码无效", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_phone, "13800000000");
		assertEquals("该手机号已注册", clickForToast(r, R.id.identifyCode));
		String phone = newPhone("137");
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
		// 123456 is refused with the password_so_easy string before the email is checked; an empty
		// email is accepted.
		assertEquals(r.getString(R.string.password_so_easy), clickForToast(r, R.id.btn_register));
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		type(r, R.id.et_email, "bad@mail");
		assertEquals("请输入正确格式的邮箱", clickForToast(r, R.id.btn_register));
		type(r, R.id.et_email, "");
		assertEquals("验证码错误或已过期", clickForToast(r, R.id.btn_register));
		assertFalse(r.isFinishing());
	}

	@Test
	public void backFromTheBankLoginReturnsToTheRunningMainOnItsFirstTab() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().raido_group.check(R.id.wode);
		// The bankFinanceFragment extra makes the back button start MainActivity with isBank set.
		// Because MainActivity is singleTask, the intent goes to the running instance through
		// newIntent, which must switch it from the wode tab back to page 0.
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("bankFinanceFragment", true)).setup().get();
		a.findViewById(R.id.back).performClick();
		Intent i = started(a, MainActivity.class);
		assertTrue(i.getBooleanExtra("isBank", false));
		// singleTask: Android hands the intent to the running main instead of starting a second one
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode);
		main.newIntent(i);
		assertEquals(0, main.get().view_pager.getCurrentItem());
	}

	@Test
	public void setCookiesCarriesASessionToTheAppHost() throws Exception {
		// Logs in with a plain HttpURLConnection, outside the app's client. Reading a header sends
		// the request, and the regex keeps only the JSESSIONID value from Set-Cookie.
		HttpURLConnection c = (HttpURLConnection) new URL(NetConstant.URL_LOGIN).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write("username=13800000000&password=123456".getBytes(StandardCharsets.UTF_8));
		String sid = c.getHeaderField("Set-Cookie").replaceAll("JSESSIONID=([^;]*).*", "$1");
		// Only setCookies gives the shared client that session, so a respCode of 1 from the
		// user-info call shows that the cookie was sent.
		LoginHelper.setCookies(XutilsHttpClient.getInstance(RuntimeEnvironment.getApplication()), sid);
		assertTrue(post(NetConstant.DOMAIN + "/mobile/member/userinfo2.jspx").contains("\"respCode\":\"1\""));
	}
}
