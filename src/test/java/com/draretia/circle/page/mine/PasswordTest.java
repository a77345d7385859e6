package com.draretia.circle.page.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draretia.circle.LoginActivity;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.RegisterActivity;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A4 短信找回密码, A5 登录后强制修改密码, A6 凭原密码修改密码. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Before
	public void setUp() {
		TestEnv.startServer();
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String clickForToast(Activity a, int id) {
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

	/** 用注册页注册一个新号码 (用户名即手机号), 返回手机号. */
	private static String register(String pwd) {
		String phone = "158" + String.format("%08d", System.nanoTime() % 100000000);
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.et_phone, phone);
		clickForToast(r, R.id.identifyCode);
		type(r, R.id.et_identifyCode, TestEnv.smsCode(phone));
		type(r, R.id.et_ID, "440101199001011234");
		type(r, R.id.et_realName, "测试");
		type(r, R.id.et_username, phone);
		type(r, R.id.et_pwd, pwd);
		type(r, R.id.et_confirmPwd, pwd);
		assertEquals("注册成功", clickForToast(r, R.id.btn_register));
		return phone;
	}

	@Test
	public void retrieveForgottenPasswordWithSmsCode() {
		String phone = register("old123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgetPwd).performClick();
		RetriPwdActivity a = next(login, RetriPwdActivity.class);
		assertEquals("请输入电话号码", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, "1380000");
		assertEquals("手机号码无效", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, "13899999999");
		assertEquals("该手机号未注册", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, phone);
		assertEquals("验证码已发送", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_code, TestEnv.smsCode(phone));
		type(a, R.id.et_pwd, "new456");
		type(a, R.id.et_confirmPwd, "new456");
		assertEquals("密码重置成功", clickForToast(a, R.id.tv_finish));
		assertTrue(a.isFinishing());
		TestEnv.login(phone, "new456");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
	}

	@Test
	public void retrieveChecksItsFieldsAndTheServerRefusesABadCode() {
		RetriPwdActivity a = Robolectric.buildActivity(RetriPwdActivity.class).setup().get();
		assertEquals("请输入手机号码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_phone, "13900000002");
		assertEquals("请输入验证码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_code, "000000");
		assertEquals("请输入新密码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abc123");
		assertEquals("请输入确认密码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_confirmPwd, "abc124");
		assertEquals("两次输入的密码不一致", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abcdef");
		type(a, R.id.et_confirmPwd, "abcdef");
		assertEquals(a.getString(R.string.password_so_easy), clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abc123");
		type(a, R.id.et_confirmPwd, "abc123");
		assertEquals("验证码错误或已过期", clickForToast(a, R.id.tv_finish));
		assertTrue(a.findViewById(R.id.tv_finish).isEnabled());
		assertFalse(a.isFinishing());
	}

	@Test
	public void loginOfAUserWhoMustChangeThePasswordForcesTheChange() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.accountEdt, "13800000001");
		type(login, R.id.pwdEdt, "654321");
		login.findViewById(R.id.login_btn).performClick();
		TestEnv.await(login::isFinishing);
		RetriPwdActivity a = next(login, RetriPwdActivity.class);
		EditText phone = a.findViewById(R.id.et_phone);
		assertEquals("13800000001", phone.getText().toString());
		assertFalse(phone.isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_hint).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.back).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exit_show), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("验证码已发送", clickForToast(a, R.id.tv_getcode));
		TestEnv.await(() -> ((TextView) a.findViewById(R.id.tv_getcode)).getText().toString().endsWith("秒"));
		type(a, R.id.et_code, TestEnv.smsCode("13800000001"));
		type(a, R.id.et_pwd, "lisi2024");
		type(a, R.id.et_confirmPwd, "lisi2024");
		assertEquals("密码重置成功", clickForToast(a, R.id.tv_finish));
		assertTrue(a.isFinishing());
		next(a, LoginActivity.class);
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertNull(CacheHelper.getInstance().getUser());
		assertTrue(a.getSharedPreferences("PushService", 0).getBoolean("receive_push", false));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(again, R.id.pwdEdt, "lisi2024");
		again.findViewById(R.id.login_btn).performClick();
		TestEnv.await(again::isFinishing);
		next(again, MainActivity.class);
	}

	@Test
	public void changePasswordKnowingTheOldOne() {
		String phone = register("old123");
		TestEnv.login(phone, "old123");
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.modify_password).performClick();
		ModifyPwdActivity one = next(settings, ModifyPwdActivity.class);
		assertEquals("请输入原始密码", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_password, "old124");
		assertEquals("原密码错误", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_password, "old123");
		assertEquals("原密码正确", clickForToast(one, R.id.tv_nextStep));
		ModifyPwdTwiceActivity two = next(one, ModifyPwdTwiceActivity.class);
		assertEquals("请输入新密码", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_firstPd, "old123");
		assertEquals("请输入确认密码", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_secondPd, "old12");
		assertEquals("两次输入的密码不一致", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_secondPd, "old123");
		assertEquals("与原始密码相同，请输入不一样的密码", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_firstPd, "654321");
		type(two, R.id.et_secondPd, "654321");
		assertEquals(two.getString(R.string.password_so_easy), clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_firstPd, "new789");
		type(two, R.id.et_secondPd, "new789");
		two.findViewById(R.id.tv_confirmPd_submit).performClick();
		TestEnv.await(two::isFinishing);
		assertTrue(one.isFinishing() && settings.isFinishing());
		ModifyPwdFinishActivity done = next(two, ModifyPwdFinishActivity.class);
		done.findViewById(R.id.loginRightNow).performClick();
		assertTrue(done.isFinishing());
		next(done, LoginActivity.class);
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertEquals("", MyApp.sp.getString("password", null));
		TestEnv.login(phone, "new789");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
	}
}
