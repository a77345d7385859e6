/*
 * Covers the bill list with its all, paid and unpaid filters, the bill detail, the payment path
 * and the payment notes. openList waits for an exact row count, and openBill clicks the row with a
 * given payment id, then waits until the detail's total arrives. Paying goes through a
 * payment-method chooser to the bank page. That page answers through its JavaScript interface, and
 * the result code decides whether the bill detail closes. setUp does not log in, so each test logs
 * in as the member whose bills fit its case.
 */
package com.draretia.circle.page.property;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.PayEntity;
import com.draretia.circle.page.ebank.OpenAccountActivity;
import com.draretia.circle.page.mine.PCSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C14 缴费单列表 (全部/已缴/未缴, 分页, 管家页最近三条, 店铺账单), C15 账单详情, C16 支付, C17 缴费须知. */
@RunWith(AppTestRunner.class)
public class GoodsTest {

	@Before
	public void setUp() {
		reset();
	}

	/**
	 * Waits for exactly rows rows. A null intent opens the full list, and a storeId extra opens
	 * one store's bills.
	 */
	private static GoodsListActivity openList(Intent intent, int rows) {
		GoodsListActivity a = Robolectric.buildActivity(GoodsListActivity.class, intent).setup().get();
		await(() -> list(a).getCount() == rows);
		return a;
	}

	/** 在列表里点这张账单, 打开详情并等明细到达. */
	private static GoodsActivity openBill(GoodsListActivity a, String paymentId) {
		ListView lv = list(a);
		// Only the first row with the id is clicked. If none matches, no detail starts and next
		// has nothing to return.
		for (int i = 0; i < lv.getCount(); i++) {
			if (paymentId.equals(((PayEntity) lv.getItemAtPosition(i)).getPaymentId())) {
				lv.performItemClick(row(lv, i), i, i);
				break;
			}
		}
		GoodsActivity g = next(a, GoodsActivity.class);
		// The total label is written only once the bill items have arrived, so it marks the detail
		// as loaded.
		await(() -> text(g, R.id.tv_sum).startsWith("合计"));
		return g;
	}

	/**
	 * Depth-first search for a TextView whose text equals the given string. It returns the first
	 * hit or null, and is used to reach chooser entries inside the window's decor view.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** 去缴费, 在支付方式里选 e账通. */
	private static void payByEAccount(GoodsActivity g) {
		g.findViewById(R.id.goToPay).performClick();
		View root = g.getWindow().getDecorView();
		// The chooser title must be on screen before its e-account entry is clicked.
		assertNotNull(find(root, "支付方式选择"));
		find(root, "广州农商银行e账通支付").performClick();
	}

	@Test
	public void propertyTabShowsLatestThreeAndTheListFiltersAndOpensDetails() {
		login("13800000000", "123456");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		// Switching to the property tab loads the three latest bills, newest first.
		main.raido_group.check(R.id.wuye);
		ListView latest = (ListView) main.findViewById(R.id.jiaofei);
		await(() -> latest.getCount() == 3);
		assertEquals("2024-05", text(row(latest, 0), R.id.tv_date));
		main.findViewById(R.id.jiao_more).performClick();
		GoodsListActivity a = openList(shadowOf(main).getNextStartedActivity(), 4);

		// The paid filter leaves one bill, and a paid bill's detail hides the pay button.
		a.findViewById(R.id.hadPay).performClick();
		await(() -> list(a).getCount() == 1);
		View row = row(list(a), 0);
		assertEquals("店铺名：一期商场-好运一号铺", text(row, R.id.tv_store_num));
		assertEquals("金额：¥ 752.0", text(row, R.id.tv_jine));
		assertEquals("缴费日期：2024-04-05 10:20", text(row, R.id.tv_pay_date));
		GoodsActivity paid = openBill(a, "P1");
		assertEquals("状态：已缴费", text(paid, R.id.tv_pay_status));
		assertEquals("支付方式：e账通", text(paid, R.id.tv_pay_way));
		assertEquals(View.GONE, paid.findViewById(R.id.goToPay).getVisibility());

		a.findViewById(R.id.notPay).performClick();
		await(() -> list(a).getCount() == 3);
		// Unpaid rows hide the payment date.
		assertEquals(View.GONE, row(list(a), 0).findViewById(R.id.tv_pay_date).getVisibility());
		GoodsActivity g = openBill(a, "P2");
		assertEquals("店铺名称：一期商场-好运一号铺", text(g, R.id.tv_storeNum));
		assertEquals("所属月份：2024-04", text(g, R.id.tv_pay_month));
		assertEquals("状态：未缴费", text(g, R.id.tv_pay_status));
		assertEquals("合计：¥ 950.00", text(g, R.id.tv_sum));
		assertEquals("原档主：好运商行", text(g, R.id.tv_yuanDangZhu));
		ListView items = (ListView) g.findViewById(R.id.paylistview);
		// Only two items are listed because the zero late fee is left out.
		assertEquals(2, items.getCount()); // 滞纳金 0 元不列出
		assertEquals("¥ 240.0", text(row(items, 1), R.id.tv_money));

		// 缴费须知
		g.findViewById(R.id.tv_payNotice).performClick();
		NoticeOfPaymentActivity n = Robolectric.buildActivity(NoticeOfPaymentActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
		assertTrue(text(n, R.id.tv_notice).contains("银行代扣缴费流程"));
		n.findViewById(R.id.btn_back).performClick();
		assertTrue(n.isFinishing());
		g.findViewById(R.id.cancel).performClick();
		assertTrue(g.isFinishing());

		// 在设置里退出登录, 回到主界面: 物业页不再显示上一位用户的缴费
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The intent that logout started is handed to the existing main activity, which must then
		// clear the previous member's bills.
		c.pause().newIntent(started(settings, MainActivity.class)).resume();
		assertEquals(0, ((ListView) main.findViewById(R.id.jiaofei)).getCount());
	}

	@Test
	public void moreBillsLoadOnPullUpAfterAFullPage() throws Exception {
		login("13800000004", "123456");
		// This member has more than one page of bills, so the list opens full at 15.
		GoodsListActivity a = openList(null, 15);
		// 断网时上拉, 会话失效又静默登录失败时上拉: 都收起, 第二页之后照样取到
		pullUpOffline(a);
		int logins = served("login.jspx");
		sessionLost("wrong");
		pullUp(a);
		await(() -> served("login.jspx") > logins && list(a).getTranslationY() == 0);
		sessionLost("123456");
		pullUp(a);
		// After the failed attempts, one good pull-up adds the sixteenth bill, which is the oldest
		// month.
		await(() -> list(a).getCount() == 16);
		assertEquals("所属月份：2023-02", text(row(list(a), 15), R.id.tv_date));
		a.findViewById(R.id.notPay).performClick();
		await(() -> list(a).getCount() == 1);

		// 全部的答复已到而还没处理时换到已缴: 只列已缴的
		a.findViewById(R.id.all).performClick();
		await(() -> list(a).getCount() == 15);
		int asked = served("payment_list.jspx");
		a.findViewById(R.id.notPay).performClick();
		while (served("payment_list.jspx") == asked) {
			Thread.sleep(20);
		}
		Thread.sleep(300);
		a.findViewById(R.id.hadPay).performClick();
		await(() -> list(a).getCount() > 0);
		assertEquals(15, list(a).getCount());
		assertEquals(2, ((PayEntity) list(a).getItemAtPosition(0)).getStatus());
	}

	@Test
	public void olderUnpaidMonthIsRefusedAndTheBankPageAnswersUnpaid() throws Exception {
		login("13800000000", "123456");
		// A storeId intent opens that store's bills already filtered to unpaid.
		GoodsListActivity a = openList(new Intent().putExtra("storeId", "10"), 2); // 店铺的账单: 打开在未缴
		assertEquals(R.id.notPay, ((RadioGroup) a.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
		GoodsActivity later = openBill(a, "P3");
		later.findViewById(R.id.goToPay).performClick();
		// Paying a later month while an earlier one is unpaid is refused. The toast names the
		// earlier month, and no chooser opens.
		assertEquals("请您先支付2024-04月所欠费用", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertNull(find(later.getWindow().getDecorView(), "支付方式选择"));

		GoodsActivity g = openBill(a, "P2");
		payByEAccount(g);
		// 已开始的 Activity 队列里还有先前打开的账单详情, 跳过它们
		Intent[] started = new Intent[1];
		await(() -> {
			for (ShadowActivity.IntentForResult r; (r = shadowOf(g).getNextStartedActivityForResult()) != null; ) {
				if (r.intent.getComponent().getClassName().equals(GZRCBankPayActivity.class.getName())) {
					started[0] = r.intent;
				}
			}
			return started[0] != null;
		});
		Intent payIntent = started[0];
		assertEquals("P2", payIntent.getStringExtra("paymentId"));
		// The bank intent carries the bill id and the total as text, formatted as 950.0.
		assertEquals("950.0", payIntent.getStringExtra("totalAmount"));

		// 银行页回答未缴
		GZRCBankPayActivity bank = Robolectric.buildActivity(GZRCBankPayActivity.class, payIntent).setup().get();
		WebView web = (WebView) bank.findViewById(R.id.webView);
		await(() -> url(web) != null);
		GZRCBankPayActivity.Phone js = (GZRCBankPayActivity.Phone) shadowOf(web).getJavascriptInterface("Phone");
		// An "unpaid" answer finishes the bank page with RESULT_CANCELED, and the bill detail
		// stays open.
		js.backToNative("unpaid");
		assertTrue(bank.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bank).getResultCode());
		shadowOf(g).receiveResult(payIntent, shadowOf(bank).getResultCode(), null);
		assertFalse(g.isFinishing());

		// 银行页回答已缴: 账单页随之关闭
		GZRCBankPayActivity bank2 = Robolectric.buildActivity(GZRCBankPayActivity.class, payIntent).setup().get();
		WebView web2 = (WebView) bank2.findViewById(R.id.webView);
		await(() -> url(web2) != null);
		((GZRCBankPayActivity.Phone) shadowOf(web2).getJavascriptInterface("Phone")).backToNative("success");
		assertEquals(Activity.RESULT_OK, shadowOf(bank2).getResultCode());
		shadowOf(g).receiveResult(payIntent, Activity.RESULT_OK, null);
		assertTrue(g.isFinishing());
	}

	@Test
	public void withoutAnEAccountPayingOffersToOpenOne() {
		login("13800000004", "123456");
		// This store's member has no e-account, so paying brings a dialog offering to open one.
		GoodsListActivity a = openList(new Intent().putExtra("storeId", "13"), 1);
		GoodsActivity g = openBill(a, "P21");
		payByEAccount(g);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您还没有e账通，现在开通？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent open = started(g, OpenAccountActivity.class);
		// Accepting starts OpenAccountActivity with the flag extra "0".
		assertEquals("0", open.getStringExtra("flag"));

		// 会话失效时查不到e账户状态
		MyApp.client = null;
		payByEAccount(g);
		await(() -> "连接失败,请检查网络或联系客服".equals(ShadowToast.getTextOfLatestToast()));
	}
}
