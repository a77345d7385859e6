package com.draretia.circle.page.fp;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B4 通知列表 (分页) 与通知详情, B5 新闻列表与新闻详情. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NoticeNewsTest {

	@Before
	public void setUp() {
		TestEnv.startServer();
		MyApp.client = null;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.can_content_view);
	}

	/** 在列表底部向上拉 (CanRefreshLayout 的上拉加载). */
	private static void pullUp(View refresh) {
		long t = SystemClock.uptimeMillis();
		float x = refresh.getWidth() / 2f;
		float y = refresh.getHeight() - 10;
		float[] ys = {y, y - 40, y - 200, y - 400};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, ys[i], 0);
			refresh.dispatchTouchEvent(e);
			e.recycle();
		}
		MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 400, 0);
		refresh.dispatchTouchEvent(up);
		up.recycle();
	}

	/** 打开详情页, 返回它的 WebView 载入的地址; 载入过半时页面露出. */
	private static String openDetail(Activity list, String title) {
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(title, i.getStringExtra("title"));
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		assertEquals(title, ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		WebView wv = (WebView) d.findViewById(R.id.webView);
		assertNotEquals(View.VISIBLE, wv.getVisibility());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 60);
		TestEnv.await(() -> wv.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, d.findViewById(R.id.noData).getVisibility());
		d.findViewById(R.id.back).performClick();
		assertTrue(d.isFinishing());
		return shadowOf(wv).getLastLoadedUrl();
	}

	/** WebView 会取到的页面. */
	private static String fetch(String url) {
		final String[] page = new String[1];
		XutilsHttpClient.getInstance(null).send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> r) {
				page[0] = r.result;
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				page[0] = "failed: " + msg;
			}
		});
		TestEnv.await(() -> page[0] != null);
		return page[0];
	}

	@Test
	public void noticesLoadByPagesAndOpenOne() {
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class).setup();
		NotificationActivity a = c.get();
		assertEquals("通知", ((TextView) a.findViewById(R.id.title)).getText().toString());
		ListView lv = list(a);
		TestEnv.await(() -> lv.getCount() == 15);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("停水通知", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("2024-05-10 16:00", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());

		// 满一页: 上拉加载第 2 页 (剩下的 1 条), 之后不再加载
		View refresh = a.findViewById(R.id.refresh);
		pullUp(refresh);
		TestEnv.await(() -> lv.getCount() == 16);
		assertEquals("物业简报1", ((TextView) lv.getAdapter().getView(15, null, lv).findViewById(R.id.tv_title)).getText().toString());
		((com.canyinghao.canrefresh.CanRefreshLayout) refresh).loadMoreComplete();
		pullUp(refresh);
		long end = System.currentTimeMillis() + 1000;
		TestEnv.await(() -> System.currentTimeMillis() > end);
		assertEquals(16, lv.getCount());

		lv.performItemClick(null, 1, 1);
		String url = openDetail(a, "通知详情");
		assertEquals(NetConstant.NOTIFICATION_DETAIL + "2", url);
		assertTrue(fetch(url).contains("消防安全检查通知"));

		// 回到列表时从第 1 页重新载入
		c.pause().resume();
		TestEnv.await(() -> lv.getCount() == 15);
	}

	@Test
	public void newsListOpensANewsItem() {
		NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
		assertEquals("新闻", ((TextView) a.findViewById(R.id.title)).getText().toString());
		ListView lv = list(a);
		TestEnv.await(() -> lv.getCount() == 4);
		View row = lv.getAdapter().getView(3, null, lv);
		assertEquals("商场春季促销活动启动", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("全场商户参与，为期一个月", ((TextView) row.findViewById(R.id.tv_brief)).getText().toString());

		lv.performItemClick(null, 3, 3);
		String url = openDetail(a, "新闻详情");
		assertEquals(NetConstant.NEWS_DETAIL + "1", url);
		assertTrue(fetch(url).contains("春季促销活动于3月1日正式启动"));
	}
}
