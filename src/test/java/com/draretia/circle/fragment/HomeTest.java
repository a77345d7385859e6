/*
 * Drives MainActivity's home page: the dashboard lists, banner and dots, shortcuts, weather, the
 * rolling push text and the trade tab. open() builds a fresh MainActivity and stores it in main,
 * which list, rowText and pushText read, so it must run before them. period() posts an EventBus
 * message with FirstPageFragment.MSG_PUSH_UPDATED and idles the main looper so the page re-reads
 * the stored push text. Cached state is steered through the preference keys weather_time,
 * weather_info, weather_alarm and push_msg.
 */
package com.draretia.circle.fragment;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.GuideActivity;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.dao.WeatherIconDao;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.page.fp.NewsActivity;
import com.draretia.circle.page.fp.NotificationActivity;
import com.draretia.circle.page.mine.AlarmListActivity;
import com.draretia.circle.page.mine.RecommendInstallActivity;
import com.draretia.circle.page.property.GoodsListActivity;
import com.draretia.circle.page.property.ZXApplyListActivity;
import com.draretia.circle.page.search.SearchActivity;
import com.draretia.circle.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** 首页: B1 看板 (轮播, 通知, 新闻, 快捷入口), B2 天气, B3 滚动消息, B6 轮播打开新闻, B10 商贸页. */
@RunWith(AppTestRunner.class)
public class HomeTest {
	private MainActivity main;

	@Before
	public void setUp() {
		reset();
	}

	private MainActivity open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	private ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	private String rowText(int listId, int pos, int viewId) {
		return text(row(list(listId), pos), viewId);
	}

	/** 新消息到达的通知 (EventBus what 1): 首页重新读取存下的推送 */
	private static void period() {
		Message m = Message.obtain();
		m.what = FirstPageFragment.MSG_PUSH_UPDATED;
		EventBus.getDefault().post(m);
		// Idling runs any main-thread work queued by the post before the caller reads the text.
		ShadowLooper.idleMainLooper();
	}

	private String pushText() {
		return text(main, R.id.push_msg);
	}

	/** 轮播里显示这条新闻标题的页. */
	private View bannerPage(ViewPager pager, String title) {
		// Only pages currently attached as pager children are searched. A title on an unattached
		// page ends in the AssertionError below.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (title.equals(text(pager.getChildAt(i), R.id.text))) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page " + title);
	}

	private static int dot(ViewGroup dots, int i) {
		// Returns the drawable resource the dot was created from, which callers compare with
		// a_check_yes or a_check_no.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void dashboardShowsBannerLatestNoticesAndNewsAndOpensThem() {
		open();
		ViewPager pager = (ViewPager) main.findViewById(R.id.cbLoopViewPager);
		// The lists and banner fill asynchronously, so this waits for three notices, three news
		// items and a banner adapter.
		await(() -> list(R.id.lv_noti).getCount() == 3 && list(R.id.news).getCount() == 3 && pager.getAdapter() != null);
		assertEquals("停水通知", rowText(R.id.lv_noti, 0, R.id.tv_title));
		assertEquals("2024-05-10 16:00", rowText(R.id.lv_noti, 0, R.id.tv_time));
		assertEquals("商户服务平台上线", rowText(R.id.news, 0, R.id.tv_title));
		assertEquals("报修缴费一站办理", rowText(R.id.news, 0, R.id.tv_brief));
		assertEquals(View.GONE, main.findViewById(R.id.noti_nodata).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.news_nodata).getVisibility());

		// 轮播: 三条最新新闻, 三个指示点, 每 5 秒翻一页
		ViewGroup dots = (ViewGroup) main.findViewById(R.id.loPageTurningPoint);
		assertEquals(3, dots.getChildCount());
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals(R.drawable.a_check_yes, dot(dots, 0));
		int first = pager.getCurrentItem();
		// After 4900 ms the page must not have turned, and it must turn once 100 ms more reach
		// 5000 ms. That also moves the selected dot from index 0 to index 1.
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertEquals(first, pager.getCurrentItem());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(first + 1, pager.getCurrentItem());
		assertEquals(R.drawable.a_check_yes, dot(dots, 1));
		assertEquals(R.drawable.a_check_no, dot(dots, 0));

		// B6: 点轮播的第二页 (第二新的新闻) 打开那条新闻
		bannerPage(pager, "停车场升级改造完成").performClick();
		Intent detail = started(main, DetailActivity.class);
		assertEquals("3", detail.getStringExtra("id"));
		assertEquals("新闻详情", detail.getStringExtra("title"));

		ListView noti = list(R.id.lv_noti);
		// Clicking the second notice row (position 1) opens the notice with id "2".
		noti.performItemClick(null, 1, 1);
		detail = started(main, DetailActivity.class);
		assertEquals("2", detail.getStringExtra("id"));
		assertEquals("通知详情", detail.getStringExtra("title"));
		ListView news = list(R.id.news);
		// Clicking news position 2 opens the news item with id "2" under the title "新闻详情".
		news.performItemClick(null, 2, 2);
		detail = started(main, DetailActivity.class);
		assertEquals("2", detail.getStringExtra("id"));
		assertEquals("新闻详情", detail.getStringExtra("title"));

		main.findViewById(R.id.noti_more).performClick();
		started(main, NotificationActivity.class);
		main.findViewById(R.id.news_more).performClick();
		started(main, NewsActivity.class);
	}

	@Test
	public void shortcutsAskForLoginUntilLoggedIn() {
		open();
		// Each of these shortcuts opens LoginActivity while there is no session.
		int[] ids = {R.id.search, R.id.payEntrance, R.id.applyWeixiu, R.id.sheshiBaoxiu};
		for (int id : ids) {
			main.findViewById(id).performClick();
			started(main, LoginActivity.class);
		}
		// 推荐安装不要求登录
		main.findViewById(R.id.recommandInstall).performClick();
		started(main, RecommendInstallActivity.class);

		login("13800000000", "123456");
		main.findViewById(R.id.search).performClick();
		started(main, SearchActivity.class);
		main.findViewById(R.id.payEntrance).performClick();
		started(main, GoodsListActivity.class);
		main.findViewById(R.id.applyWeixiu).performClick();
		assertEquals("装修申请", started(main, ZXApplyListActivity.class).getStringExtra("title"));
		main.findViewById(R.id.sheshiBaoxiu).performClick();
		assertEquals("设施报修", started(main, ZXApplyListActivity.class).getStringExtra("title"));
	}

	@Test
	public void withoutNetworkTheListsShowNoDataAndTheBannerOneStillPage() {
		// 网络不通: 请求经一个不存在的代理, 全部失败
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "1");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		try {
			open();
			View notiNoData = main.findViewById(R.id.noti_nodata);
			View newsNoData = main.findViewById(R.id.news_nodata);
			ViewPager pager = (ViewPager) main.findViewById(R.id.cbLoopViewPager);
			await(() -> pager.getAdapter() != null && notiNoData.findViewById(R.id.tv_noData).isShown()
					&& newsNoData.findViewById(R.id.tv_noData).isShown());
			assertEquals(0, list(R.id.lv_noti).getCount());
			// With no news, the banner falls back to a single page and the turning dots are
			// hidden.
			assertEquals(1, pager.getAdapter().getCount());
			assertEquals(View.GONE, main.findViewById(R.id.loPageTurningPoint).getVisibility());
			// 没有天气缓存, 也没取到
			assertEquals("", text(main, R.id.temperature));
			// A weather_time of 0 shows that no weather fetch was stored.
			assertEquals(0L, SPUtils.get(main, "weather_time", 0L));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void weatherOfTheCityWithItsLaunchCachedIconIsReusedWithinTheHour() {
		// A1 启动时把天气图标表存进本地库
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.draretia.circle");
		Robolectric.buildActivity(GuideActivity.class, launch).setup();
		WeatherIconDao icons = new WeatherIconDao(RuntimeEnvironment.getApplication());
		await(() -> icons.getCount() > 0);

		open();
		TextView weather = (TextView) main.findViewById(R.id.temperature);
		ImageView icon = (ImageView) main.findViewById(R.id.weather);
		await(() -> "多云".equals(weather.getText().toString()) && icon.getDrawable() instanceof BitmapDrawable);
		// weather_info is stored as the icon URL, then '&', then the description.
		assertEquals("http://api.avatardata.cn/WeatherWord/img/w101.png&多云", SPUtils.get(main, "weather_info", ""));
		assertTrue(pushText().endsWith("暴雨黄色预警：未来6小时有强降雨"));

		// 一小时内: 用缓存, 不再请求
		SPUtils.put(main, "weather_info", "http://api.avatardata.cn/WeatherWord/img/w100.png&晴");
		// 59 minutes ago is within the hour, so the cached "晴" is shown. The 1.5 s wait below
		// gives any request time to overwrite it, and the text must still be "晴".
		SPUtils.put(main, "weather_time", System.currentTimeMillis() - 59 * 60000L);
		open();
		TextView cached = (TextView) main.findViewById(R.id.temperature);
		assertEquals("晴", cached.getText().toString());
		assertTrue(pushText().endsWith("暴雨黄色预警：未来6小时有强降雨"));
		// Splitting on the alert text and subtracting one counts its occurrences. Exactly one
		// means reopening did not append the alert twice.
		assertEquals(1, pushText().split("暴雨黄色预警").length - 1);
		long end = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > end);
		assertEquals("晴", cached.getText().toString());

		// 超过一小时: 旧预警丢弃, 重新取
		SPUtils.put(main, "weather_time", System.currentTimeMillis() - 61 * 60000L);
		SPUtils.put(main, "weather_alarm", "旧预警");
		open();
		TextView fresh = (TextView) main.findViewById(R.id.temperature);
		assertFalse(pushText().contains("旧预警"));
		await(() -> "多云".equals(fresh.getText().toString()));
		assertTrue(System.currentTimeMillis() - (Long) SPUtils.get(main, "weather_time", 0L) < 60000);
	}

	@Test
	public void rollingPushMessageOpensItsTarget() {
		open();
		// With no push_msg stored, the placeholder is shown and a click starts nothing.
		assertTrue(pushText().startsWith("暂无消息"));
		main.findViewById(R.id.push_msg).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		// 还没有消息时又来一次重新读取: 仍是占位文字, 首页读取时没有出错 (EventBus 把订阅者的异常记在 "Event" 日志里)
		period();
		assertTrue(pushText().startsWith("暂无消息"));
		// No "Event" log entries means the re-read threw nothing.
		assertEquals(0, ShadowLog.getLogsForTag("Event").size());

		// The text is output, three spaces, then date. A message_type of payment opens
		// GoodsListActivity, MONITOR_ALARM opens AlarmListActivity, and tenement opens nothing.
		SPUtils.put(main, "push_msg", "{\"output\":\"5月账单已出\",\"date\":\"2024-05-01\",\"message_type\":\"payment\",\"channel\":0}");
		open();
		assertTrue(pushText().startsWith("5月账单已出   2024-05-01"));
		main.findViewById(R.id.push_msg).performClick();
		started(main, GoodsListActivity.class);

		// 新消息到达时 (EventBus what 1) 重新读取
		SPUtils.put(main, "push_msg", "{\"output\":\"门口监控报警\",\"date\":\"2024-05-02\",\"message_type\":\"MONITOR_ALARM\",\"channel\":1}");
		period();
		assertTrue(pushText().contains("门口监控报警   2024-05-02"));
		main.findViewById(R.id.push_msg).performClick();
		started(main, AlarmListActivity.class);

		SPUtils.put(main, "push_msg", "{\"output\":\"物业通知\",\"date\":\"2024-05-03\",\"message_type\":\"tenement\",\"channel\":2}");
		open();
		main.findViewById(R.id.push_msg).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void tradeTabEntriesAreStillInDevelopment() {
		open();
		// Checking the radio button switches to the trade tab. Idling lets the switch complete
		// before the views are looked up.
		main.raido_group.check(R.id.shangmao);
		ShadowLooper.idleMainLooper();
		String msg = main.getString(R.string.function_develeping);
		int[] ids = {R.id.tv_touzhi, R.id.tv_zhangkuan, R.id.tv_liushuidai, R.id.tv_shangpudai, R.id.tv_shangquandai,
				R.id.tv_jinrong, R.id.tv_zhujindai};
		for (int id : ids) {
			// The toast is reset on each pass so a toast from the previous click cannot satisfy
			// the assertion.
			ShadowToast.reset();
			main.findViewById(id).performClick();
			assertEquals(msg, ShadowToast.getTextOfLatestToast());
		}
	}
}
