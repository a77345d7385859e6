/*
 * Robolectric tests of the search screen: keyword search with highlighted results, opening a
 * result, the clear icon, the no-hit view, retry after a lost session, and the history chips.
 * History is kept in the "history" preference as keywords, each followed by a comma, and shows up
 * as chips in his_list. The helpers all work on the field a, which open() replaces with a new
 * activity. search() fills the box, clicks, and waits for an answer. find() and tap() locate
 * dialog texts by walking the window's views.
 */
package com.draretia.circle.page.search;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.util.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B7 搜索 (历史页, 结果页, 关键字高亮), B8 搜索历史 (复用, 删除一条, 清空). */
@RunWith(AppTestRunner.class)
public class SearchTest {
	/**
	 * Set by open() and read by every helper, so each test must call open() first; a later open()
	 * makes the helpers act on the new screen.
	 */
	private SearchActivity a;

	@Before
	public void setUp() {
		reset();
		login("13800000000", "123456");
	}

	private SearchActivity open() {
		a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Runs the work posted on the main looper during setup, such as filling the chips, before
		// any check.
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * The button reads "取消" while the box is empty and "搜索" once it has text.
	 */
	private String button() {
		return text(a, R.id.search_btn);
	}

	private EditText box() {
		return (EditText) a.findViewById(R.id.edit);
	}

	/** 搜一个词, 等结果页收到回答 (有结果或显示无数据). */
	private ListView search(String keyword) {
		box().setText(keyword);
		a.findViewById(R.id.search_btn).performClick();
		ShadowLooper.idleMainLooper();
		ListView lv = list(a);
		View noData = a.findViewById(R.id.nodata).findViewById(R.id.tv_noData);
		// Either condition ends the wait: a hit gives rows, and a miss shows the no-data view with
		// a count of 0. Without the second, a no-hit search would time out.
		await(() -> lv.getCount() > 0 || noData.isShown());
		return lv;
	}

	/** 在界面上 (含 AlertView) 找到显示着这段文字的视图. */
	private static View find(View v, String text) {
		// Matches only visible TextViews whose whole text is equal. Children are searched in
		// order, depth first, so the first match in view order wins, which matters when two views
		// show the same text.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private void tap(String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}

	private GridView chips() {
		return (GridView) a.findViewById(R.id.his_list);
	}

	private void longPress(int pos) {
		GridView g = chips();
		// Turns an adapter position into a child index by subtracting the first visible position;
		// it only works for chips currently laid out.
		View chip = g.getChildAt(pos - g.getFirstVisiblePosition());
		chip.performLongClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void keywordFindsNewsAndNoticesHighlightedAndOpensOne() {
		open();
		assertEquals("取消", button());
		box().setText("商场");
		assertEquals("搜索", button());
		ListView lv = search("商场");
		assertEquals(4, lv.getCount());
		// After one search, the stored history is the keyword followed by a comma.
		assertEquals("商场,", SPUtils.get(a, "history", ""));

		View row = row(lv, 0);
		TextView title = (TextView) row.findViewById(R.id.title);
		assertEquals("停水通知", title.getText().toString());
		Spanned content = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();
		// Exactly one colored span is expected, and it must cover just the keyword inside the
		// content text.
		ForegroundColorSpan[] marks = content.getSpans(0, content.length(), ForegroundColorSpan.class);
		assertEquals(1, marks.length);
		assertEquals("商场", content.subSequence(content.getSpanStart(marks[0]), content.getSpanEnd(marks[0])).toString());
		assertEquals("2024-05-10 16:00", text(row, R.id.time));

		// Clicks row 0 without a view; the detail intent must carry the id as the string "3" and
		// the row's title.
		lv.performItemClick(null, 0, 0);
		Intent detail = started(a, DetailActivity.class);
		assertEquals("3", detail.getStringExtra("id"));
		assertEquals("停水通知", detail.getStringExtra("title"));

		// 点输入框右侧的清除图标清空, 空框时按钮是"取消", 点了关闭页面
		EditText box = box();
		// The clear icon is index 2 of getCompoundDrawables, the right-hand drawable, and is
		// checked only after the box has focus.
		box.requestFocus();
		assertNotNull(box.getCompoundDrawables()[2]);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A DOWN and UP pair 5px from the right edge at half height lands on that right-hand
			// drawable.
			MotionEvent e = MotionEvent.obtain(0, 0, action, box.getWidth() - 5, box.getHeight() / 2f, 0);
			box.dispatchTouchEvent(e);
			e.recycle();
		}
		assertEquals("", box.getText().toString());
		assertEquals("取消", button());
		a.findViewById(R.id.search_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void keywordsAreSavedNewestFirstOnceAndNoHitShowsNoData() {
		open();
		ListView lv = search("没有这个词");
		assertEquals(0, lv.getCount());
		open();
		search("停车");
		open();
		search("没有这个词");
		// Three searches, with one keyword searched twice, leave exactly this string, so each
		// keyword is stored once.
		assertEquals("停车,没有这个词,", SPUtils.get(a, "history", ""));
	}

	@Test
	public void expiredSessionLogsInAgainAndRetries() {
		MyApp.client = null; // 会话丢失, 保存的账号密码还在
		open();
		ListView lv = search("停车");
		assertEquals(1, lv.getCount());
		assertEquals("停车场升级改造完成", text(row(lv, 0), R.id.title));
	}

	@Test
	public void historyChipsAreReusedDeletedOneByOneAndCleared() {
		// Nine keywords are stored, and eight chips are expected; after one deletion, eight stored
		// keywords give seven chips.
		SPUtils.put(RuntimeEnvironment.getApplication(), "history", "a1,a2,a3,a4,a5,a6,a7,a8,a9,");
		open();
		assertEquals(8, chips().getCount());

		chips().performItemClick(chips().getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();
		// Clicking chip 1 puts "a2" in the box, so the chips follow the stored order.
		assertEquals("a2", box().getText().toString());
		assertEquals("搜索", button());

		longPress(0);
		assertNotNull(find(a.getWindow().getDecorView(), "删除此条记录？"));
		tap("取消");
		assertNull(find(a.getWindow().getDecorView(), "删除此条记录？"));
		// "取消" closes the dialog without deleting a keyword.
		assertEquals(8, chips().getCount());
		longPress(0);
		tap("确定");
		assertEquals("a2,a3,a4,a5,a6,a7,a8,a9,", SPUtils.get(a, "history", ""));
		assertEquals(7, chips().getCount());

		tap("清空");
		assertNotNull(find(a.getWindow().getDecorView(), "清空输入记录？"));
		tap("取消");
		assertEquals(7, chips().getCount());
		tap("清空");
		// 对话框里的"清空"按钮 (页面上的"清空"链接在它前面)
		find(a.findViewById(R.id.loAlertButtons), "清空").performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", SPUtils.get(a, "history", ""));
		assertEquals(0, chips().getCount());
		// With no history left, the clear link is hidden.
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.clear).getVisibility());
	}
}
