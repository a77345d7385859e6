/*
 * Drives the store screens end to end against the test backend: the store grid, one store's detail
 * page and its bills, the two-step sublet grant (search a merchant, then confirm with an agreement
 * checkbox), and the revoke page. Each helper returns the activity the next action needs, and rows
 * are found by their displayed text rather than by position. The tests share server-side state: a
 * grant or revoke shows in the detail page only after the store list is reloaded by pausing and
 * resuming its controller.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.page.property.GoodsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D2 我的店铺与店铺详情, D3 店铺账单, D4 授权商户转租 (搜索分页, 协议, 不能授权给自己), D5 解除授权. */
@RunWith(AppTestRunner.class)
public class MyStoreTest {

	/**
	 * Clears the cached user before logging in, so the grid is filled by a fresh request for this
	 * user. It also drops the intents started by the login, so later next() calls see only intents
	 * started by the store screens. It returns only once the grid adapter has at least one row.
	 */
	private ActivityController<MyStoreActivity> myStores(String user, String pwd, String memberId) {
		CacheHelper.getInstance().clearCache();
		login(user, pwd);
		clearStarted();
		ActivityController<MyStoreActivity> c = Robolectric.buildActivity(MyStoreActivity.class, new Intent().putExtra("memberId", memberId)).setup();
		await(() -> grid(c.get()).getAdapter().getCount() > 0);
		return c;
	}

	private static GridView grid(MyStoreActivity a) {
		return a.findViewById(R.id.gridview);
	}

	/** 点列表里 id 处写着 shown 的那一行, 打开下一页. */
	private static <T extends Activity> T tap(Activity a, AbsListView lv, int id, String shown, Class<T> next) {
		// Compares the given child view's text exactly, so the label prefix must be part of shown.
		// When two rows show the same text, the first one wins.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text(row(lv, i), id).equals(shown)) {
				// The click goes through the list's item-click listener with a null view and the
				// position passed as both position and id.
				lv.performItemClick(null, i, i);
				return next(a, next);
			}
		}
		// When no row matches, the test fails here with the missing text instead of clicking a
		// wrong row.
		throw new AssertionError("no row " + shown);
	}

	private SetTenantDetailActivity open(MyStoreActivity my, String name) {
		return tap(my, grid(my), R.id.storeName, "商铺名称：" + name, SetTenantDetailActivity.class);
	}

	/**
	 * The search button is disabled while a request runs, so its return to enabled marks the end
	 * of the request whether it succeeded or failed. This is why the session-failure case can
	 * reuse this helper.
	 */
	private static ListView search(FirstActivity first, String keyword) {
		type(first, R.id.et_input, keyword);
		first.findViewById(R.id.btn_search).performClick();
		ListView lv = list(first);
		await(() -> first.findViewById(R.id.btn_search).isEnabled());
		return lv;
	}

	private static SecondActivity pick(FirstActivity first, String merchant) {
		return tap(first, search(first, merchant), R.id.tv_name, "用户名称：" + merchant, SecondActivity.class);
	}

	/**
	 * Resets the recorded toasts first, so the assertion after the click can only see a toast
	 * caused by this confirm.
	 */
	private static void confirm(SecondActivity second, boolean agreed) {
		ShadowToast.reset();
		((CheckBox) second.findViewById(R.id.cb_alreadyRead)).setChecked(agreed);
		second.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void storesListedAndOneOpenedWithItsBills() {
		MyStoreActivity my = myStores("13800000000", "123456", "1001").get();
		// Member 1001 owns two stores; the second row is the one already sublet.
		assertEquals(2, grid(my).getAdapter().getCount());
		View row = row(grid(my), 1);
		assertEquals("商铺名称：好运二号铺", text(row, R.id.storeName));
		assertEquals("转租状态：已授权", text(row, R.id.isSublet));
		SetTenantDetailActivity d = open(my, "好运二号铺");
		// ids and shown are parallel arrays: ids[i] must display shown[i], so a new field has to
		// be added to both at the same index.
		int[] ids = {R.id.storeName, R.id.merchantNum, R.id.address, R.id.zhandiArea, R.id.jinyinType, R.id.tv_phone, R.id.subletMan};
		String[] shown = {"商铺名称：好运二号铺", "B-203", "二期B区203", "20", "零售", "020-12345679", "王五茶行"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(d, ids[i]));
		}
		// An owner whose store is already sublet gets both the revoke and the grant buttons.
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_relieve).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_setTenant).getVisibility());

		// D3 这个店铺的账单: 打开在未缴, 全部里有它的 5 月账单
		d.findViewById(R.id.btn_goToPay).performClick();
		GoodsListActivity bills = next(d, GoodsListActivity.class);
		// Waits for the loading panel to hide before switching to the all tab, so the count read
		// below comes from the all-tab load.
		await(() -> !bills.findViewById(R.id.ll_loading).isShown());
		bills.findViewById(R.id.all).performClick();
		ListView lv = list(bills);
		await(() -> lv.getAdapter().getCount() > 0);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("所属月份：2024-05", text(row(lv, 0), R.id.tv_date));

		// 转租来的店铺: 不能授权也不能解除
		SetTenantDetailActivity sublet = open(myStores("13900000002", "123456", "1003").get(), "好运二号铺");
		assertEquals(View.GONE, sublet.findViewById(R.id.btn_relieve).getVisibility());
		assertEquals(View.GONE, sublet.findViewById(R.id.btn_setTenant).getVisibility());
	}

	@Test
	public void grantIsRefusedWithoutKeywordAgreementForOneselfOrTwice() {
		MyStoreActivity my = myStores("13800000000", "123456", "1001").get();
		SetTenantDetailActivity d = open(my, "好运二号铺");
		d.findViewById(R.id.btn_setTenant).performClick();
		FirstActivity first = next(d, FirstActivity.class);
		first.findViewById(R.id.btn_search).performClick();
		// An empty keyword is refused with a prompt toast.
		assertEquals("请输入要授权的商户的关键字", ShadowToast.getTextOfLatestToast());
		// 会话失效, 静默登录也失败 (密码已在别处改过): 搜索按钮又能点
		MyApp.sp.edit().putString("password", "654321").commit();
		MyApp.client = null;
		search(first, "演示商户");
		MyApp.sp.edit().putString("password", "123456").commit();

		// 一页 15 条, 上拉取第 2 页 (断网的那次不算)
		ListView lv = search(first, "演示商户");
		// A page holds 15 rows. The first load-more is made to fail, and idling the looper lets
		// that failure be handled. The second load-more must still fetch page 2, so the total
		// becomes 16 instead of page 2 being skipped.
		assertEquals(15, lv.getAdapter().getCount());
		assertEquals("用户名称：演示商户01", text(row(lv, 0), R.id.tv_name));
		failNextRequest();
		first.onLoadMore();
		ShadowLooper.idleMainLooper();
		first.onLoadMore();
		await(() -> lv.getAdapter().getCount() == 16);

		// Choosing the logged-in user's own merchant reaches the confirm page, but confirming is
		// refused.
		SecondActivity self = pick(first, "好运商行");
		confirm(self, true);
		assertEquals("不能授权给自己", ShadowToast.getTextOfLatestToast());

		SecondActivity wang = pick(first, "王五茶行");
		assertEquals("用户名称：王五茶行", text(wang, R.id.tv1));
		assertEquals("真实姓名：王五", text(wang, R.id.tv2));
		assertEquals("商户电话：13900000002", text(wang, R.id.tv3));
		confirm(wang, false);
		assertEquals("请接收相关授权协议", ShadowToast.getTextOfLatestToast());
		confirm(wang, true);
		// The grant reply comes asynchronously, so the test waits for any toast first; confirm()
		// cleared older ones. This merchant already holds the sublet of this store, so the reply
		// is the already-granted message and the page stays open.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已授权给该用户", ShadowToast.getTextOfLatestToast());
		assertFalse(wang.isFinishing());
	}

	@Test
	public void grantThenRevokeShowInTheStoreDetail() {
		ActivityController<MyStoreActivity> c = myStores("13800000000", "123456", "1001");
		SetTenantDetailActivity d = open(c.get(), "好运一号铺");
		// This store has no sublet yet, so the revoke button is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.btn_relieve).getVisibility());
		d.findViewById(R.id.btn_setTenant).performClick();
		FirstActivity first = next(d, FirstActivity.class);
		SecondActivity second = pick(first, "李四便利店");
		confirm(second, true);
		await(second::isFinishing);
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		// A successful grant closes the confirm page, the search page and the detail page
		// together.
		assertTrue(d.isFinishing() && first.isFinishing());
		// A second grant, to member 1003, is sent straight to the server, so the detail page below
		// lists two sublet merchants joined by a full-width comma.
		assertTrue(post(NetConstant.SUBMIT_SUBLET, "storeId", "10", "subMemberId", "1003").contains("授权成功"));

		// Pausing and resuming makes the store list reload, so the reopened detail page shows the
		// new grants.
		c.pause().resume();
		await(() -> grid(c.get()).getAdapter().getCount() == 2);
		d = open(c.get(), "好运一号铺");
		assertEquals("李四便利店，王五茶行", text(d, R.id.subletMan));
		d.findViewById(R.id.btn_relieve).performClick();
		Activity_relieve relieve = next(d, Activity_relieve.class);
		relieve.findViewById(R.id.btn_relieve).performClick();
		// Revoking with nothing selected is refused.
		assertEquals("请选择要解除授权的商户", ShadowToast.getTextOfLatestToast());
		ListView lv = relieve.findViewById(R.id.lv);
		View row = row(lv, 0);
		assertEquals("李四便利店", text(row, R.id.name));
		((CheckBox) row.findViewById(R.id.cb)).setChecked(true);
		// 滚动时这一行的视图给了下一个商户: 勾选跟着商户走
		View reused = lv.getAdapter().getView(1, row, lv);
		assertEquals("王五茶行", text(reused, R.id.name));
		assertFalse(((CheckBox) reused.findViewById(R.id.cb)).isChecked());
		((CheckBox) reused.findViewById(R.id.cb)).setChecked(true);
		assertTrue(((CheckBox) lv.getAdapter().getView(0, reused, lv).findViewById(R.id.cb)).isChecked());
		relieve.findViewById(R.id.btn_relieve).performClick();
		await(relieve::isFinishing);
		// Both checked merchants are revoked in one action, the toast reports 2, and the detail
		// page is closed.
		assertEquals("已解除2个授权", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());

		c.pause().resume();
		await(() -> grid(c.get()).getAdapter().getCount() == 2);
		d = open(c.get(), "好运一号铺");
		// After the reload, the sublet field is empty and the revoke button is hidden again.
		assertEquals("", text(d, R.id.subletMan));
		assertEquals(View.GONE, d.findViewById(R.id.btn_relieve).getVisibility());
	}
}
