/*
 * Checks the settings page for a logged-in user. Its two toggles are written to different
 * preference stores and read back when the page is built again. Logout goes through a confirm
 * dialog: cancelling leaves the session as it was. Confirming clears the stored password, the
 * client, the cached user and the pending push message, opens the main page and sends a logout
 * request.
 */
package com.draretia.circle.page.mine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ToggleButton;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A10 设置: 自动登录与推送开关, A11 退出登录. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		login("13800000000", "123456");
	}

	/**
	 * Request path counted with served() to prove the logout call reached the server.
	 */
	private static final String LOGOUT = "/Circle/mobile/member/logout.jspx";

	@Test
	public void togglesKeepAutoLoginAndPushWhereTheyAreRead() {
		PCSettingsActivity a = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		ToggleButton auto = a.findViewById(R.id.tgb_autoLogin), push = a.findViewById(R.id.tgb_push);
		// Both toggles start checked for a fresh login.
		assertTrue(auto.isChecked() && push.isChecked());
		auto.performClick();
		push.performClick();
		// Auto-login is stored in the app preferences and push in a separate "PushService" store.
		// Each read passes the opposite default, so a missing key fails the assertion.
		assertFalse(MyApp.sp.getBoolean("auto_login", true));
		assertFalse(a.getSharedPreferences("PushService", 0).getBoolean("receive_push", true));
		a = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		auto = a.findViewById(R.id.tgb_autoLogin);
		push = a.findViewById(R.id.tgb_push);
		assertFalse(auto.isChecked() || push.isChecked());
		push.performClick();
		assertTrue(a.getSharedPreferences("PushService", 0).getBoolean("receive_push", false));
		// 不自动登录: 离开主界面即不再是登录状态
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertFalse(MyApp.getInstance().getLoginStatus());
	}

	@Test
	public void logoutAsksFirstThenEndsTheSession() throws Exception {
		SPUtils.put(MyApp.getInstance(), "push_msg", "x");
		PCSettingsActivity a = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		// Push is switched off before logout, and the check after logout shows that logout turns
		// receiving push back on.
		a.getSharedPreferences("PushService", 0).edit().putBoolean("receive_push", false).commit();
		// Drops earlier start intents, so the cancel case can show that nothing was started.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.logout).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出当前账号？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the looper so the dismissal posted by the button runs before the dialog is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertTrue(MyApp.getInstance().getLoginStatus());
		assertNull(shadowOf(a).getNextStartedActivity());
		// The count is taken before the confirm click, because earlier requests may already be
		// recorded.
		int before = served(LOGOUT);
		a.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = started(a, MainActivity.class);
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertEquals("", MyApp.sp.getString("password", null));
		assertNull(MyApp.client);
		assertNull(CacheHelper.getInstance().getUser());
		assertTrue(a.getSharedPreferences("PushService", 0).getBoolean("receive_push", false));
		assertNull(SPUtils.get(a, "push_msg", null));
		// The logout request is sent asynchronously, so the test waits until the server count
		// passes the one taken before.
		await(() -> served(LOGOUT) > before);
	}
}
