/*
 * Robolectric tests that drive the feedback screens against the app's backend and check that the
 * shown rows match what the test submitted. feedback() logs in with an empty cache and opens the
 * public list. header() clicks a button in that list's header and returns the intent it started.
 * submit() opens the advise screen with that intent and waits until it closes. The first test
 * sends sixteen suggestions in order so later pages exist, then checks that overlapping refreshes
 * and failed page loads keep the right page. The other tests cover the length limit, drafts,
 * session loss on submit and the user's own list.
 */
package com.draretia.circle.page.mine;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D6 公开的意见反馈与客服回复 (分页), D7 提交意见 (草稿保留, 空与超长), D8 我的建议. */
@RunWith(AppTestRunner.class)
public class FeedbackTest {

	/**
	 * Clearing the cache makes the list come from the server, not from an earlier test.
	 * clearStarted drops intents started by login, so header() later reads only the button's
	 * intent. Row 0 is the header view, so a count above 1 means at least one feedback row has
	 * arrived.
	 */
	private TousuFankuiActivity feedback(String user, String pwd) {
		CacheHelper.getInstance().clearCache();
		login(user, pwd);
		clearStarted();
		TousuFankuiActivity t = Robolectric.buildActivity(TousuFankuiActivity.class).setup().get();
		await(() -> list(t).getAdapter().getCount() > 1);
		return t;
	}

	/** 列表头 (complain_top_view) 上的按钮. */
	private static Intent header(TousuFankuiActivity t, int id) {
		ListView lv = list(t);
		// The header is row 0 of the list, so its buttons are found through that row. The returned
		// intent is whatever the click started, or null if it started nothing.
		row(lv, 0).findViewById(id).performClick();
		return shadowOf(t).getNextStartedActivity();
	}

	/**
	 * Waiting for isFinishing lets each submission complete before the next one starts, so the
	 * server gets them in loop order.
	 */
	private static MyAdviseActvity submit(Intent say, String content) {
		MyAdviseActvity a = Robolectric.buildActivity(MyAdviseActvity.class, say).setup().get();
		type(a, R.id.et_opinion, content);
		a.findViewById(R.id.btn_submitReply).performClick();
		await(a::isFinishing);
		return a;
	}

	@Test
	public void publicFeedbackShowsRepliesAndPages() {
		TousuFankuiActivity t = feedback("13800000000", "123456");
		Intent say = header(t, R.id.btn_say);
		// i runs from 0 to 15, sixteen suggestions in all, which is more than one page; "建议第15条"
		// is the newest.
		for (int i = 0; i <= 15; i++) {
			submit(say, "建议第" + i + "条");
		}
		// The controller is kept so the test can call onRefresh and onLoadMore directly on the
		// same activity.
		ActivityController<TousuFankuiActivity> c = Robolectric.buildActivity(TousuFankuiActivity.class).setup();
		ListView lv = list(c.get());
		// 16 is the header plus 15 feedback rows, so the first page stops short of the sixteen
		// submitted.
		await(() -> lv.getAdapter().getCount() == 16);
		// 上一次刷新还没答复又下拉刷新: 只留最后一次的一页
		int asked = served("/get_feedback_list.jspx -> ");
		c.get().onRefresh();
		c.get().onRefresh();
		answered("/get_feedback_list.jspx -> ", asked + 2);
		// The count is still 16, so the earlier refresh's reply was not added on top of the later
		// one.
		assertEquals(16, lv.getAdapter().getCount());
		View newest = row(lv, 1);
		assertEquals("好运商行", text(newest, R.id.tenant_username));
		assertEquals("建议第15条", text(newest, R.id.tenant_content));
		// The newest suggestion has no customer service reply yet, so its reply block is hidden.
		assertEquals(View.GONE, newest.findViewById(R.id.kefulayout).getVisibility());

		// 第 2 页断网没取到: 再上拉仍取第 2 页
		failNextRequest();
		// This load fails. Idling the looper lets the failure be handled before the second call,
		// which must ask for the same page again.
		c.get().onLoadMore();
		ShadowLooper.idleMainLooper();
		c.get().onLoadMore();
		await(() -> lv.getAdapter().getCount() > 16);
		// The last row is the oldest entry, and it carries a reply with its time.
		View oldest = row(lv, lv.getAdapter().getCount() - 1);
		assertEquals("王五茶行", text(oldest, R.id.tenant_username));
		assertEquals("希望增加商场的停车位。", text(oldest, R.id.tenant_content));
		assertEquals("客服回复：停车场已改造完成，新增车位200个。", text(oldest, R.id.tv_kefu_content));
		assertEquals("2024-04-02 09:00", text(oldest, R.id.tv_kefu_time));

		// 我的建议 (16 条以上): 同样只留最后一次刷新的一页, 同样分页
		asked = served("get_my_feedback_list.jspx -> ");
		MyReplyActivity r = Robolectric.buildActivity(MyReplyActivity.class).setup().get();
		r.onRefresh();
		r.onRefresh();
		ListView mine = list(r);
		answered("get_my_feedback_list.jspx -> ", asked + 3);
		// This list has no header, so 15 rows is exactly one page.
		assertEquals(15, mine.getAdapter().getCount());
		// 会话失效而静默登录没成功, 或断网: 这一页算没取到, 再上拉仍取它
		int logins = served("login.jspx");
		sessionLost("wrong");
		r.onLoadMore();
		answered("login.jspx", logins + 1);
		sessionLost("123456");
		failNextRequest();
		r.onLoadMore();
		ShadowLooper.idleMainLooper();
		r.onLoadMore();
		// Growing past 15 shows that a later page finally loaded after both failures.
		await(() -> mine.getAdapter().getCount() > 15);
	}

	@Test
	public void adviseChecksLengthKeepsTheDraftAndSubmits() {
		Intent say = header(feedback("13800000000", "123456"), R.id.btn_say);
		assertEquals(MyAdviseActvity.class.getName(), say.getComponent().getClassName());
		ActivityController<MyAdviseActvity> c = Robolectric.buildActivity(MyAdviseActvity.class, say).setup();
		MyAdviseActvity a = c.get();
		// An empty submission only shows a toast, and the button stays enabled.
		a.findViewById(R.id.btn_submitReply).performClick();
		assertEquals("请填写意见反馈", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.btn_submitReply).isEnabled());

		// 第 151 个字被拿掉
		EditText et = a.findViewById(R.id.et_opinion);
		// Exactly 150 characters fill the limit. Inserting one more at the end shows the toast and
		// leaves the text at the original 150.
		StringBuilder full = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			full.append('字');
		}
		et.setText(full);
		et.setSelection(150);
		et.getText().insert(et.getSelectionStart(), "多");
		assertEquals("限150字以内", ShadowToast.getTextOfLatestToast());
		assertEquals(full.toString(), et.getText().toString());

		et.setText("希望延长营业时间");
		// The first screen is destroyed and a second one is opened with the same intent, so the
		// draft must outlive the activity.
		c.pause().stop().destroy();
		ActivityController<MyAdviseActvity> c2 = Robolectric.buildActivity(MyAdviseActvity.class, say).setup();
		MyAdviseActvity again = c2.get();
		assertEquals("希望延长营业时间", ((EditText) again.findViewById(R.id.et_opinion)).getText().toString());
		// 会话失效, 静默登录也失败 (密码已在别处改过): 提交按钮又能点
		MyApp.sp.edit().putString("password", "654321").commit();
		MyApp.client = null;
		again.findViewById(R.id.btn_submitReply).performClick();
		await(() -> again.findViewById(R.id.btn_submitReply).isEnabled());
		MyApp.sp.edit().putString("password", "123456").commit();
		// 会话失效 (-1) 时先静默登录再提交
		MyApp.client = null;
		again.findViewById(R.id.btn_submitReply).performClick();
		await(again::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		c2.pause();
		// After a successful submit, pausing leaves the saved draft empty.
		assertEquals("", MyApp.getInstance().getLetMeSayText());
	}

	@Test
	public void myFeedbackListsOnlyMineWithReplies() {
		// A different user, whose own list holds only one suggestion.
		Intent mine = header(feedback("13900000002", "123456"), R.id.btn_myReply);
		MyReplyActivity r = Robolectric.buildActivity(MyReplyActivity.class, mine).setup().get();
		assertEquals("我的建议", text(r, R.id.tv_title));
		ListView lv = list(r);
		await(() -> lv.getAdapter().getCount() > 0);
		// The looper is idled after the first row appears, so any later results land before the
		// exact count of 1 is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, lv.getAdapter().getCount());
		View row = row(lv, 0);
		assertEquals("希望增加商场的停车位。", text(row, R.id.tenant_content));
		assertEquals("客服回复：停车场已改造完成，新增车位200个。", text(row, R.id.tv_kefu_content));
	}
}
