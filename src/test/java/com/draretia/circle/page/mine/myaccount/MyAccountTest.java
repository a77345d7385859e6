/*
 * Tests the account page and the pages it opens. Its static helpers, login and fromMine, are also
 * used by other test classes in this package. login discards the intents started by logging in.
 * fromMine navigates through the main page's mine tab and returns whichever activity the button
 * started. The tests cover the balance, routing by merchant status through the editStatus extra,
 * transaction paging across a failed page, and balance-detail queries with overlapping replies and
 * a failed silent login.
 */
package com.draretia.circle.page.mine.myaccount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E1 我的账户 (余额与菜单), E2 按认证状态分流, E7 交易记录, E8 余额明细. */
@RunWith(AppTestRunner.class)
public class MyAccountTest {

	@Before
	public void setUp() {
		reset();
	}

	/** 登录, 并丢掉登录页启动主页的 intent. */
	static void login(String user, String pwd) {
		// Called through TestEnv because this static method has the same name and signature and
		// would otherwise call itself.
		TestEnv.login(user, pwd);
		clearStarted();
	}

	/** 像用户一样: 主页 → 我的 → 我的账户 (或 我要收款). */
	static Activity fromMine(int button) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Checking the mine radio button switches the visible page; idling applies the switch
		// before the button is clicked.
		main.raido_group.check(R.id.wode);
		ShadowLooper.idleMainLooper();
		main.findViewById(button).performClick();
		// Passing null as the class returns the started activity of any type, so callers check it
		// with instanceof.
		return next(main, null);
	}

	@Test
	public void joinedMerchantSeesBalanceAndEachButtonOpensItsPage() {
		login("13800000000", "123456");
		Activity account = fromMine(R.id.tv_myAccount);
		assertTrue(account instanceof MyAccountActivity);
		// 120.5 返点 - 50 提现 + 86.2 返点
		await(() -> text(account, R.id.tv_balance).equals("可用余额：¥156.7"));
		account.findViewById(R.id.btn_collectMoney).performClick();
		next(account, CollectMoneyActivity.class);
		account.findViewById(R.id.btn_transRecord).performClick();
		next(account, TransRecordActivity.class);
		account.findViewById(R.id.btn_identification).performClick();
		Intent i = started(account, TenantAuthenActivity.class);
		// A joined merchant is sent to authentication with editStatus 2, which the authentication
		// page shows read-only.
		assertEquals(2, i.getIntExtra("editStatus", 0));
		account.findViewById(R.id.tv_checkDetail).performClick();
		// The detail page is handed the wallet id of this account.
		assertEquals("W1001", shadowOf(account).getNextStartedActivity().getStringExtra("walletId"));
		// 我的 → 我要收款 走同一个状态查询
		assertTrue(fromMine(R.id.btn_getMoney) instanceof CollectMoneyActivity);
	}

	@Test
	public void merchantWithoutWalletSeesZeroAndIsSentToAuthentication() {
		login("13900000002", "123456");
		MyAccountActivity account = (MyAccountActivity) fromMine(R.id.tv_myAccount);
		await(() -> text(account, R.id.tv_balance).equals("可用余额：¥0.0"));
		account.findViewById(R.id.btn_collectMoney).performClick();
		Intent i = started(account, TenantAuthenActivity.class);
		// A merchant without a wallet gets editStatus 1 (editable) and no account data.
		assertEquals(1, i.getIntExtra("editStatus", 0));
		assertNull(i.getSerializableExtra("accountInfo"));
		// 没有钱包: 明细页不带 walletId, 查询被替身拒绝
		account.findViewById(R.id.tv_checkDetail).performClick();
		CheckDetailActivity detail = next(account, CheckDetailActivity.class);
		detail.findViewById(R.id.btn_search).performClick();
		await(() -> "钱包不存在".equals(ShadowToast.getTextOfLatestToast()));
		// 下拉刷新同样被拒: 刷新结束
		ShadowToast.reset();
		// drag pulls the page down to refresh. After the refusal, the header is back at its idle
		// label, which shows the refresh was ended on failure.
		drag(detail, 10, 600);
		await(() -> "钱包不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下拉刷新", text(detail, R.id.can_refresh_header));
	}

	@Test
	public void transactionsOfTodayPageByFifteenAndHistoryShowsEarlierOnes() throws Exception {
		login("13800000000", "123456");
		// Sixteen payments of 1 to 16 fill one page plus one more row. The list is newest first,
		// so row 15 is the first payment, shown as 1.0.
		for (int n = 0; n < 16; n++) { // 顾客扫码付款 (替身的付款页)
			postOutsideApp("/Circle/pay/qr.jhtml?merchant=A1001", "amount=" + (n + 1) + "&orderWay=2");
		}
		Activity account = fromMine(R.id.tv_myAccount);
		account.findViewById(R.id.btn_transRecord).performClick();
		TransRecordActivity rec = next(account, TransRecordActivity.class);
		ListView lv = list(rec);
		await(() -> lv.getAdapter().getCount() == 15);
		failNextRequest(); // 第 2 页断网没取到: 再上拉仍取第 2 页
		pullUp(rec);
		pullUp(rec);
		await(() -> lv.getAdapter().getCount() > 15);
		assertEquals("1.0", text(row(lv, 15), R.id.tv_jinE));
		View row = row(lv, 0);
		assertEquals("支付宝扫码支付", text(row, R.id.tv_tradeWay));
		assertEquals("交易成功", text(row, R.id.tv_getMoneyStatus));
		assertEquals("等待结算", text(row, R.id.tv_dealStatus));

		rec.findViewById(R.id.rb_history).performClick();
		// The history tab shows the three earlier records.
		await(() -> lv.getAdapter().getCount() == 3);
		row = row(lv, 0);
		assertEquals("P202405020003", text(row, R.id.tv_orderNo));
		assertEquals("268.0", text(row, R.id.tv_jinE));
		assertEquals("POS机收款", text(row, R.id.tv_tradeWay));
		assertEquals("处理中", text(row, R.id.tv_dealStatus));
		assertEquals(View.GONE, rec.findViewById(R.id.nodata).getVisibility());

		// 刷新还没答复就切到今日: 历史的答复不混进今日的列表
		int asked = served("transaction_record.jspx -> ");
		rec.onRefresh();
		rec.findViewById(R.id.rb_today).performClick();
		// Waits until the server has answered up to asked + 2, the refresh and the today reload.
		// Today's 15 rows must not be replaced by the history reply.
		answered("transaction_record.jspx -> ", asked + 2);
		assertEquals(15, lv.getAdapter().getCount());
	}

	@Test
	public void balanceDetailsBetweenTwoDates() {
		login("13800000000", "123456");
		MyAccountActivity account = (MyAccountActivity) fromMine(R.id.tv_myAccount);
		await(() -> text(account, R.id.tv_balance).contains("156.7"));
		account.findViewById(R.id.tv_checkDetail).performClick();
		CheckDetailActivity detail = next(account, CheckDetailActivity.class);
		// DatePicker months are zero-based, so month 3 is April, as the shown "2024-04-01"
		// confirms.
		pickDate(detail, R.id.tv_startDate, 2024, 3, 1);
		pickDate(detail, R.id.tv_endDate, 2024, 3, 30);
		assertEquals("2024-04-01", text(detail, R.id.tv_startDate));
		assertEquals("2024-04-30", text(detail, R.id.tv_endDate));
		detail.findViewById(R.id.btn_search).performClick();
		// April holds two records, a rebate and a withdrawal, which the summary line lists
		// separately.
		await(() -> text(detail, R.id.tv_recordCount).equals("共2条记录，"));
		assertEquals("返点+￥120.50", text(detail, R.id.tv_fanDian));
		assertEquals("，提现-￥50.00", text(detail, R.id.tv_draw));
		ListView lv = list(detail);
		assertEquals(2, lv.getAdapter().getCount());
		// Rows are newest first: the withdrawal of 15 April comes before the rebate of 1 April.
		View row = row(lv, 0);
		assertEquals("流水号：W20240415001", text(row, R.id.tv_liushuiHao));
		assertEquals("-50.0", text(row, R.id.tv_money));
		assertEquals("变更原因：提现", text(row, R.id.tv_reason));
		row = row(lv, 1);
		assertEquals("+120.5", text(row, R.id.tv_money));
		assertEquals("变更原因：手续费返点", text(row, R.id.tv_reason));
		assertEquals("到账时间：2024-04-01 10:00", text(row, R.id.tv_date));
		// 一个没有记录的区间
		pickDate(detail, R.id.tv_startDate, 2030, 0, 1);
		pickDate(detail, R.id.tv_endDate, 2030, 0, 2);
		detail.findViewById(R.id.btn_search).performClick();
		await(() -> text(detail, R.id.tv_recordCount).equals("共0条记录，"));
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.nodata).getVisibility());
		// 下拉刷新也是空的: 刷新结束
		int asked = served("wallet_info_record.jspx -> ");
		drag(detail, 10, 600);
		await(() -> served("wallet_info_record.jspx -> ") > asked && text(detail, R.id.tv_recordCount).equals("共0条记录，"));
		assertEquals("下拉刷新", text(detail, R.id.can_refresh_header));
		// 查询还没答复就下拉刷新: 只留最后一次的记录
		pickDate(detail, R.id.tv_startDate, 2024, 3, 1);
		pickDate(detail, R.id.tv_endDate, 2024, 3, 30);
		detail.findViewById(R.id.btn_search).performClick();
		detail.onRefresh();
		// The search and the refresh are both sent (asked + 2 and asked + 3). Only the last reply
		// may be shown, which is the two April records.
		answered("wallet_info_record.jspx -> ", asked + 3);
		assertEquals(2, lv.getAdapter().getCount());

		// 会话失效, 静默登录也失败 (密码已在别处改过): 只查一次, 不反复重试
		MyApp.sp.edit().putString("password", "654321").commit();
		MyApp.client = null;
		// Counts failed-login replies, so the wait ends once this search's silent login has
		// failed.
		int logins = served("\"login\":\"failure\"");
		detail.findViewById(R.id.btn_search).performClick();
		await(() -> served("\"login\":\"failure\"") > logins);
		// Waits one more second of wall time so that any retry would have been sent. The query
		// count must be exactly asked + 4: the single query of this search and no retry.
		long end = System.currentTimeMillis() + 1000;
		await(() -> System.currentTimeMillis() > end);
		assertEquals(asked + 4, served("wallet_info_record.jspx -> "));
	}

	/**
	 * Opens the field's date dialog, sets the date and confirms. It then idles the looper so the
	 * field text is updated before the caller reads it.
	 */
	private static void pickDate(Activity a, int field, int year, int month, int day) {
		a.findViewById(field).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
