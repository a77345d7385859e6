/*
 * Checks the launch and main-screen flows against the backend: the splash timing, auto-login from
 * saved credentials, tabs and swipes staying in step, and the double-back exit. Each test starts
 * from reset, with no session and no cached user.
 */
package com.draretia.circle;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.RadioGroup;

import com.draretia.circle.adapter.MainAdapter;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.fragment.PersonalCenterFragment;
import com.draretia.circle.page.mine.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A1 启动 (闪屏, 自动登录), A13 退出, 四个标签页的切换. */
@RunWith(AppTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() {
		reset();
	}

	private GuideActivity launch() {
		// Uses the launch intent that the package manager reports for the app, as a home-screen
		// launch would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.draretia.circle");
		return Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
	}

	@Test
	public void splashHandsOverToMainAfterOneAndAHalfSeconds() {
		GuideActivity guide = launch();
		// At 1400 ms nothing has started yet; another 100 ms reaches 1.5 s, where the splash must
		// have finished and started MainActivity on its first tab.
		ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(guide).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(guide.isFinishing());
		MainActivity main = next(guide, MainActivity.class);
		assertEquals(4, main.raido_group.getChildCount());
		assertEquals(R.id.first_page, main.raido_group.getCheckedRadioButtonId());
		assertEquals(0, main.view_pager.getCurrentItem());
	}

	@Test
	public void autoLoginWithSavedCredentialsCachesTheUser() {
		// Saved credentials with login_status true make the splash log in on its own; the await
		// covers both the network login and the handover.
		MyApp.editor.putBoolean("login_status", true).putString("username", "13800000000").putString("password", "123456").commit();
		GuideActivity guide = launch();
		await(() -> CacheHelper.getInstance().getUser() != null && guide.isFinishing());
		assertEquals("13800000000", CacheHelper.getInstance().getUser().phone2);
		next(guide, MainActivity.class);
		assertTrue(MyApp.getInstance().getLoginStatus());
	}

	@Test
	public void autoLoginWithWrongSavedPasswordOpensMainLoggedOut() {
		// A wrong saved password must leave the app logged out, blank the stored password and
		// cache no user.
		MyApp.editor.putBoolean("login_status", true).putString("username", "13800000000").putString("password", "wrong").commit();
		GuideActivity guide = launch();
		await(guide::isFinishing);
		next(guide, MainActivity.class);
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertEquals("", MyApp.sp.getString("password", null));
		assertNull(CacheHelper.getInstance().getUser());
	}

	@Test
	public void tabsSwitchByTabAndBySwipe() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup tabs = main.raido_group;
		ViewPager pager = main.view_pager;
		// Tabs map to pages by position: wode is 3, shangmao is 2 and wuye is 1. Idling after
		// setCurrentItem lets the pager's page-change callback update the checked tab.
		tabs.check(R.id.wode);
		assertEquals(3, pager.getCurrentItem());
		tabs.check(R.id.shangmao);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(R.id.wuye, tabs.getCheckedRadioButtonId());
		// 换掉 "我的" 页 (登录或退出后那样): 之后显示的是换上的那个
		PersonalCenterFragment mine = new PersonalCenterFragment();
		((MainAdapter) pager.getAdapter()).notifyDataSetChanged(mine);
		tabs.check(R.id.wode);
		assertTrue(mine.isAdded());
	}

	@Test
	public void backTwiceLeavesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first back press only shows the exit toast; a second press finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_show), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
