/*
 * Drives the property tab of MainActivity under Robolectric. grids() switches the bottom radio
 * group to that tab and collects the pages of the service grid, and tap() clicks one cell and
 * returns the intent that the click started. The logged-in test walks every cell on both pages and
 * checks the target screen and its "title" extra. The logged-out test checks that a cell opens the
 * login screen instead.
 */
package com.draretia.circle.fragment;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.page.property.GoodsListActivity;
import com.draretia.circle.page.property.NoticeListActivity;
import com.draretia.circle.page.property.ZXApplyListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C1 物业标签页的服务宫格: 每一格打开它的列表、表单或提示; 未登录时打开登录页. */
@RunWith(AppTestRunner.class)
public class PropertyFragmentTest {

	@Before
	public void setUp() {
		// Resets the shared test environment before each test so that no session or started intent
		// carries over, which the logged-out test depends on.
		reset();
	}

	/** 物业标签页上两页宫格 (按页序). */
	private List<GridView> grids(MainActivity main) {
		// Checking the radio button is what switches the tab. Idling the main looper then runs the
		// queued fragment work, so gv_one exists before it is looked up.
		main.raido_group.check(R.id.wuye);
		ShadowLooper.idleMainLooper();
		// 宫格页的根是 gv_one (首页的新闻轮播也是 ConvenientBanner)
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.gv_one).getParent();
		List<GridView> out = new ArrayList<>();
		// Every child of the pager is cast to GridView and kept in page order, so g.get(0) is the
		// first page and g.get(1) the second.
		for (int i = 0; i < pager.getChildCount(); i++) {
			out.add((GridView) pager.getChildAt(i));
		}
		return out;
	}

	private Intent tap(MainActivity main, GridView grid, int position) {
		clearStarted(); // 清掉之前启动的 (如登录后的 MainActivity)
		View cell = row(grid, position);
		// The position is passed as the row id too. getNextStartedActivity returns null when the
		// click started nothing, and the last two cells rely on that.
		grid.performItemClick(cell, position, position);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void tilesOpenTheirScreens() {
		login("13800000000", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<GridView> g = grids(main);
		assertEquals(2, g.size());
		String[] titles = {"设施报修", "装修申请", "开铺请假", "投诉服务", "停车管理", "租赁服务", "招商服务"};
		// Cell 0 of the first page opens GoodsListActivity. Cells 1 to 7 all open
		// ZXApplyListActivity and differ only in their title extra, so titles[i] belongs to
		// position i + 1; for example, position 2 should carry "装修申请".
		assertEquals(GoodsListActivity.class.getName(), tap(main, g.get(0), 0).getComponent().getClassName());
		for (int i = 0; i < titles.length; i++) {
			Intent it = tap(main, g.get(0), i + 1);
			assertEquals(ZXApplyListActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(titles[i], it.getStringExtra("title"));
		}
		assertEquals("推广服务", tap(main, g.get(1), 0).getStringExtra("title"));
		assertEquals("有偿服务", tap(main, g.get(1), 1).getStringExtra("title"));
		assertEquals(NoticeListActivity.class.getName(), tap(main, g.get(1), 2).getComponent().getClassName());
		// Cell 3 of the second page starts no screen and only shows the function_develeping toast.
		// Cell 4 also starts nothing.
		assertNull(tap(main, g.get(1), 3));
		assertEquals(main.getString(R.string.function_develeping), ShadowToast.getTextOfLatestToast());
		assertNull(tap(main, g.get(1), 4));
	}

	@Test
	public void loggedOutTileOpensLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(MyApp.getInstance().getLoginStatus());
		// No login has happened since reset(), so any cell that needs a session should route to
		// LoginActivity; position 2 on the first page is checked.
		Intent it = tap(main, grids(main).get(0), 2);
		assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
	}
}
