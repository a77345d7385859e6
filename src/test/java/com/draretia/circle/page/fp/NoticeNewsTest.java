/*
 * Tests the paged notice list (NotificationActivity) and the paged news list (NewsActivity). Each
 * list is pulled up through a refresh footer to load its next page of 15 items, and both open the
 * shared DetailActivity. openDetail() takes the started intent, builds the detail screen, drives
 * its WebChromeClient progress to reveal the WebView and returns the last loaded URL, which is
 * then compared with a NetConstant prefix plus an id. The h2000dp qualifier gives a tall screen,
 * so many rows are laid out at once.
 */
package com.draretia.circle.page.fp;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.detail.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B4 通知列表 (分页) 与通知详情, B5 新闻列表与新闻详情. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class NoticeNewsTest {

	@Before
	public void setUp() {
		reset();
	}

	/** 打开详情页, 返回它的 WebView 载入的地址; 载入过半时页面露出. */
	private static String openDetail(Activity list, String title) {
		Intent i = started(list, DetailActivity.class);
		assertEquals(title, i.getStringExtra("title"));
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
		assertEquals(title, text(d, R.id.tv_title));
		WebView wv = (WebView) d.findViewById(R.id.webView);
		// Before any progress is reported the WebView is not visible, so the visibility change
		// below is caused by the progress call.
		assertNotEquals(View.VISIBLE, wv.getVisibility());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 60);
		await(() -> wv.getVisibility() == View.VISIBLE);
		// Once the page shows, the noData view is gone.
		assertEquals(View.GONE, d.findViewById(R.id.noData).getVisibility());
		d.findViewById(R.id.back).performClick();
		assertTrue(d.isFinishing());
		// The URL is read after the screen has finished; closing the screen does not clear the
		// WebView shadow's record of the last load.
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test
	public void noticesLoadByPagesAndOpenOne() {
		ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class).setup();
		NotificationActivity a = c.get();
		assertEquals("通知", text(a, R.id.title));
		ListView lv = list(a);
		// The first page holds 15 notices; row 0 is the newest, the water-cut notice.
		await(() -> lv.getCount() == 15);
		View row = row(lv, 0);
		assertEquals("停水通知", text(row, R.id.tv_title));
		assertEquals("2024-05-10 16:00", text(row, R.id.tv_time));
		assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());

		// 断网时上拉: 加载失败也结束, 页脚复原; 再上拉时还取第 2 页
		// 断网的失败可能在 pullUp 的 idle 里就回来了, 所以记下页脚显示过的文字
		List<String> shown = new ArrayList<>();
		((TextView) a.findViewById(R.id.can_refresh_footer)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		// offline is undone in finally so that a failed assertion cannot leave the network off for
		// the steps and tests that follow.
		offline(true);
		try {
			pullUp(a);
			// shown keeps every text the footer ever displayed, so "正在加载" is found even if the
			// failure already restored the footer during pullUp.
			assertTrue(shown.toString(), shown.contains("正在加载"));
			await(() -> "上拉加载".equals(text(a, R.id.can_refresh_footer)));
		} finally {
			offline(false);
		}
		assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());

		// 满一页: 上拉加载第 2 页 (剩下的 1 条), 之后不再加载
		pullUp(a);
		// A full first page allows another pull, and page 2 adds its single notice: 15 + 1 = 16,
		// with "物业简报1" at row 15.
		await(() -> lv.getCount() == 16);
		assertEquals("物业简报1", text(row(lv, 15), R.id.tv_title));
		pullUp(a);
		long end = System.currentTimeMillis() + 1000;
		// Polls for one second so that any stray load has time to arrive. The count must still be
		// 16, because the short second page ended the paging.
		await(() -> System.currentTimeMillis() > end);
		assertEquals(16, lv.getCount());

		lv.performItemClick(null, 1, 1);
		String url = openDetail(a, "通知详情");
		// Clicking list position 1 opens the detail for notice id 2.
		assertEquals(NetConstant.NOTIFICATION_DETAIL + "2", url);

		// 回到列表时从第 1 页重新载入
		c.pause().resume();
		// Pausing and resuming reloads from page 1, so the list drops back to the first 15
		// notices.
		await(() -> lv.getCount() == 15);
	}

	@Test
	public void newsLoadByPagesAndOpenOne() {
		NewsActivity a = Robolectric.buildActivity(NewsActivity.class).setup().get();
		assertEquals("新闻", text(a, R.id.title));
		ListView lv = list(a);
		await(() -> lv.getCount() == 15);
		// 每次上拉取下一页: 第 2 页满 15 条, 加载结束后还能再拉出第 3 页 (剩下的 2 条)
		pullUp(a);
		// The second news page is full, so the count reaches 30 and a third pull is allowed; that
		// pull brings the remaining 2, for 15 + 15 + 2 = 32.
		await(() -> lv.getCount() == 30);
		// Row 15 is the first item of page 2, and numbering runs downward to "园区动态1" at row 31,
		// the last item.
		assertEquals("园区动态17", text(row(lv, 15), R.id.tv_title));
		assertEquals("上拉加载", text(a, R.id.can_refresh_footer));
		pullUp(a);
		await(() -> lv.getCount() == 32);
		assertEquals("园区动态1", text(row(lv, 31), R.id.tv_title));
		View row = row(lv, 3);
		assertEquals("商场春季促销活动启动", text(row, R.id.tv_title));
		assertEquals("全场商户参与，为期一个月", text(row, R.id.tv_brief));

		lv.performItemClick(null, 3, 3);
		String url = openDetail(a, "新闻详情");
		// News position 3 opens the detail for news id 1.
		assertEquals(NetConstant.NEWS_DETAIL + "1", url);
	}
}
