package com.draretia.circle.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.entity.User;
import com.draretia.circle.page.mine.AlarmListActivity;
import com.draretia.circle.page.mine.BusinessNotiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D1 我的标签页 (头像与名字, 未登录提示, 网格与按钮), D9 报警消息 (本人店铺摄像头的报警), D10 业务通知 (打开即无数据). */
@RunWith(AppTestRunner.class)
public class PersonalCenterFragmentTest {

	@Before
	public void setUp() {
		reset();
	}

	private MainActivity mineTab() {
		clearStarted();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.raido_group.check(R.id.wode);
		return main;
	}

	private Intent click(Activity main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	private static void assertOpens(String screen, Intent i) {
		assertTrue(i.getComponent().getClassName().endsWith("." + screen));
	}

	@Test
	public void loggedInShowsNameAndLogoAndReachesEveryScreen() {
		login("13800000000", "123456");
		MainActivity main = mineTab();
		TextView name = main.findViewById(R.id.user_name);
		ImageView logo = main.findViewById(R.id.user_img);
		await(() -> "好运商行".equals(name.getText().toString()));
		assertEquals(main.getString(R.string.personal_info), text(main, R.id.pleaseLogIn));
		// 头像来自替身 (比 48px 的默认头像大)
		await(() -> {
			Drawable d = logo.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() > 48;
		});

		Intent store = click(main, R.id.tv_mystore);
		assertOpens("MyStoreActivity", store);
		assertEquals("1001", store.getStringExtra("memberId"));
		Intent info = click(main, R.id.user_info_layout);
		assertOpens("UserInfoActivity", info);
		assertEquals("1001", ((User) info.getSerializableExtra("user")).getMemberId());
		assertOpens("MyAccountActivity", click(main, R.id.tv_myAccount));
		assertOpens("PCSettingsActivity", click(main, R.id.settings_btn));
		main.findViewById(R.id.btn_getMoney).performClick();
		assertOpens("CollectMoneyActivity", started(main, null));

		GridView grid = main.findViewById(R.id.gridview);
		for (int pos : new int[] {0, 1, 3, 5}) {
			ShadowToast.reset();
			grid.performItemClick(null, pos, pos);
			assertEquals(main.getString(R.string.function_develeping), ShadowToast.getTextOfLatestToast());
		}
		grid.performItemClick(null, 2, 2);
		assertOpens("TousuFankuiActivity", shadowOf(main).getNextStartedActivity());
		grid.performItemClick(null, 4, 4);
		assertOpens("RecommendInstallActivity", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void loggedOutPromptsLoginEverywhere() {
		MainActivity main = mineTab();
		TextView prompt = main.findViewById(R.id.pleaseLogIn);
		assertEquals(main.getString(R.string.please_login_in), prompt.getText().toString());
		assertOpens("LoginActivity", click(main, R.id.pleaseLogIn));
		assertOpens("LoginActivity", click(main, R.id.tv_mystore));
		((GridView) main.findViewById(R.id.gridview)).performItemClick(null, 2, 2);
		assertOpens("LoginActivity", shadowOf(main).getNextStartedActivity());
	}

	/** 报警列表页: 等到报警载入, 无数据页收起; 返回列表. */
	private static ListView alarms(Intent i) {
		AlarmListActivity a = Robolectric.buildActivity(AlarmListActivity.class, i).setup().get();
		ListView lv = a.findViewById(R.id.listview);
		await(() -> lv.getAdapter().getCount() > 0 && !a.findViewById(R.id.tv_noData).isShown());
		return lv;
	}

	@Test
	public void alarmsListTheMembersCameraAlertsAndBusinessNoticesOpenEmpty() {
		login("13800000000", "123456");
		MainActivity main = mineTab();
		Intent alarm = click(main, R.id.alarm_msg);
		assertOpens("AlarmListActivity", alarm);
		ListView all = alarms(alarm);
		// 本人两个店铺的报警, 最新的在前; 别人店铺 的不在
		assertEquals(3, all.getAdapter().getCount());
		View first = row(all, 0);
		assertEquals("B-203", text(first, R.id.store_name));
		assertEquals("收银台", text(first, R.id.monitor_name));
		assertEquals("运动监测", text(first, R.id.alarm_type));
		assertEquals("2024-05-12 22:15:08", text(first, R.id.alarm_time));
		// 摄像头的报警查询带着 monitor_id: 只有这个摄像头的
		assertEquals(2, alarms(new Intent().putExtra("monitor_id", "801")).getAdapter().getCount());
		Intent noti = click(main, R.id.iv_noti);
		assertOpens("BusinessNotiActivity", noti);
		BusinessNotiActivity notices = Robolectric.buildActivity(BusinessNotiActivity.class, noti).setup().get();
		assertTrue(notices.findViewById(R.id.tv_noData).isShown());
		assertEquals(0, ((ListView) notices.findViewById(R.id.can_content_view)).getAdapter().getCount());
	}
}
