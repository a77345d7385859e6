package com.draretia.circle.page.mine.myaccount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.mine.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E1 我的账户 (余额与菜单), E2 按认证状态分流, E7 交易记录, E8 余额明细. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

	@Before
	public void setUp() {
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
	}

	/** 登录, 并丢掉登录页启动主页的 intent. */
	static void login(String user, String pwd) {
		TestEnv.login(user, pwd);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** 像用户一样: 主页 → 我的 → 我的账户 (或 我要收款). */
	static Activity fromMine(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.raido_group.check(R.id.wode);
		ShadowLooper.idleMainLooper();
		main.findViewById(button).performClick();
		return open(main, null);
	}

	/** 等到 from 启动下一个页面, 检查它是 expected (null 不检查), 再把它建起来. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity from, Class<T> expected) {
		TestEnv.await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		if (expected != null) {
			assertEquals(expected.getName(), i.getComponent().getClassName());
		}
		try {
			return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void joinedMerchantSeesBalanceAndEachButtonOpensItsPage() {
		login("13800000000", "123456");
		Activity account = fromMine(R.id.tv_myAccount);
		assertTrue(account instanceof MyAccountActivity);
		// 120.5 返点 - 50 提现 + 86.2 返点
		TestEnv.await(() -> text(account, R.id.tv_balance).equals("可用余额：¥156.7"));
		account.findViewById(R.id.btn_collectMoney).performClick();
		open(account, CollectMoneyActivity.class);
		account.findViewById(R.id.btn_transRecord).performClick();
		open(account, TransRecordActivity.class);
		account.findViewById(R.id.btn_identification).performClick();
		TestEnv.await(() -> shadowOf(account).peekNextStartedActivity() != null);
		Intent i = shadowOf(account).getNextStartedActivity();
		assertEquals(TenantAuthenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("editStatus", 0));
		account.findViewById(R.id.tv_checkDetail).performClick();
		assertEquals("W1001", shadowOf(account).getNextStartedActivity().getStringExtra("walletId"));
		// 我的 → 我要收款 走同一个状态查询
		assertTrue(fromMine(R.id.btn_getMoney) instanceof CollectMoneyActivity);
	}

	@Test
	public void merchantWithoutWalletSeesZeroAndIsSentToAuthentication() {
		login("13900000002", "123456");
		MyAccountActivity account = (MyAccountActivity) fromMine(R.id.tv_myAccount);
		TestEnv.await(() -> text(account, R.id.tv_balance).equals("可用余额：¥0.0"));
		account.findViewById(R.id.btn_collectMoney).performClick();
		TestEnv.await(() -> shadowOf(account).peekNextStartedActivity() != null);
		Intent i = shadowOf(account).getNextStartedActivity();
		assertEquals(TenantAuthenActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("editStatus", 0));
		assertNull(i.getSerializableExtra("accountInfo"));
		// 没有钱包: 明细页不带 walletId, 查询被替身拒绝
		account.findViewById(R.id.tv_checkDetail).performClick();
		CheckDetailActivity detail = open(account, CheckDetailActivity.class);
		detail.findViewById(R.id.btn_search).performClick();
		TestEnv.await(() -> "钱包不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void transactionsOfTodayPageByFifteenAndHistoryShowsEarlierOnes() throws Exception {
		login("13800000000", "123456");
		for (int n = 0; n < 16; n++) { // 顾客扫码付款 (替身的付款页)
			post("/Circle/pay/qr.jhtml?merchant=A1001", "amount=" + (n + 1) + "&orderWay=2");
		}
		Activity account = fromMine(R.id.tv_myAccount);
		account.findViewById(R.id.btn_transRecord).performClick();
		TransRecordActivity rec = open(account, TransRecordActivity.class);
		ListView lv = (ListView) rec.findViewById(R.id.can_content_view);
		TestEnv.await(() -> lv.getAdapter().getCount() == 15);
		pullUp(rec);
		TestEnv.await(() -> lv.getAdapter().getCount() > 15);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("支付宝扫码支付", ((TextView) row.findViewById(R.id.tv_tradeWay)).getText().toString());
		assertEquals("交易成功", ((TextView) row.findViewById(R.id.tv_getMoneyStatus)).getText().toString());
		assertEquals("等待结算", ((TextView) row.findViewById(R.id.tv_dealStatus)).getText().toString());

		rec.findViewById(R.id.rb_history).performClick();
		TestEnv.await(() -> lv.getAdapter().getCount() == 3);
		row = lv.getAdapter().getView(0, null, lv);
		assertEquals("P202405020003", ((TextView) row.findViewById(R.id.tv_orderNo)).getText().toString());
		assertEquals("268.0", ((TextView) row.findViewById(R.id.tv_jinE)).getText().toString());
		assertEquals("POS机收款", ((TextView) row.findViewById(R.id.tv_tradeWay)).getText().toString());
		assertEquals("处理中", ((TextView) row.findViewById(R.id.tv_dealStatus)).getText().toString());
		assertEquals(View.GONE, rec.findViewById(R.id.nodata).getVisibility());
	}

	@Test
	public void balanceDetailsBetweenTwoDates() {
		login("13800000000", "123456");
		MyAccountActivity account = (MyAccountActivity) fromMine(R.id.tv_myAccount);
		TestEnv.await(() -> text(account, R.id.tv_balance).contains("156.7"));
		account.findViewById(R.id.tv_checkDetail).performClick();
		CheckDetailActivity detail = open(account, CheckDetailActivity.class);
		pickDate(detail, R.id.tv_startDate, 2024, 3, 1);
		pickDate(detail, R.id.tv_endDate, 2024, 3, 30);
		assertEquals("2024-04-01", text(detail, R.id.tv_startDate));
		assertEquals("2024-04-30", text(detail, R.id.tv_endDate));
		detail.findViewById(R.id.btn_search).performClick();
		TestEnv.await(() -> text(detail, R.id.tv_recordCount).equals("共2条记录，"));
		assertEquals("返点+￥120.50", text(detail, R.id.tv_fanDian));
		assertEquals("，提现-￥50.00", text(detail, R.id.tv_draw));
		ListView lv = (ListView) detail.findViewById(R.id.can_content_view);
		assertEquals(2, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("流水号：W20240415001", ((TextView) row.findViewById(R.id.tv_liushuiHao)).getText().toString());
		assertEquals("-50.0", ((TextView) row.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("变更原因：提现", ((TextView) row.findViewById(R.id.tv_reason)).getText().toString());
		row = lv.getAdapter().getView(1, null, lv);
		assertEquals("+120.5", ((TextView) row.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("变更原因：手续费返点", ((TextView) row.findViewById(R.id.tv_reason)).getText().toString());
		assertEquals("到账时间：2024-04-01 10:00", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
		// 一个没有记录的区间
		pickDate(detail, R.id.tv_startDate, 2030, 0, 1);
		pickDate(detail, R.id.tv_endDate, 2030, 0, 2);
		detail.findViewById(R.id.btn_search).performClick();
		TestEnv.await(() -> text(detail, R.id.tv_recordCount).equals("共0条记录，"));
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.nodata).getVisibility());
	}

	private static void pickDate(Activity a, int field, int year, int month, int day) {
		a.findViewById(field).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** 在列表底部向上拖, 松手触发加载更多. */
	private static void pullUp(Activity a) {
		CanRefreshLayout refresh = (CanRefreshLayout) a.findViewById(R.id.refresh);
		ListView lv = (ListView) a.findViewById(R.id.can_content_view);
		lv.setSelection(lv.getAdapter().getCount() - 1);
		ShadowLooper.idleMainLooper();
		long t = SystemClock.uptimeMillis();
		float y = refresh.getHeight() - 10;
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int k = 1; k <= 10; k++) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + k, MotionEvent.ACTION_MOVE, 50, y - k * 40, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 50, y - 400, 0));
	}

	/** 替身上不经过本应用的请求 (顾客的付款页, 注册, 运营方审核), 返回答复正文. */
	static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://" + NetConstant.IP + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
