/*
 * Drives the application list, the detail and reply screens, and the written-notice to-do list.
 * seed posts an application directly, with the parameters and attachments a form would send, so
 * each test starts with known rows. The nanoTime in each content keeps rows left by other tests
 * from matching. open clicks a list row, builds the detail from the intent the list started and
 * waits for its history rows. It keeps the previous controller so a detail that already finished
 * is destroyed first. failedLoadsCanBeRetried serves both the application list and the notice
 * list.
 */
package com.draretia.circle.page.property;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.entity.OrderDTO;
import com.draretia.circle.entity.TodoEntity;
import com.draretia.circle.library.takepicture.Bimp;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C2 我的某类申请 (分页, 下拉刷新) 和申请详情 (处理记录, 附件大图), C12 回复/处理申请, C13 书面通知待办及答复. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyListTest {

	@Before
	public void setUp() {
		reset();
		// Photos are cleared because the reply test attaches one through the shared static Bimp
		// list.
		Bimp.clearBitmapDataAndTempFile();
		login("13800000000", "123456");
	}

	/** 准备数据: 以当前会员的身份为 A-101 提交申请 (带 files 张图), 同表单所发. */
	private static void seed(String typeCode, String comment, int files) throws Exception {
		// Files go in as body parts file0, file1 and so on. The other fields sit in name/value
		// pairs, read two at a time into query parameters.
		RequestParams p = new RequestParams();
		for (int i = 0; i < files; i++) {
			File f = File.createTempFile("attach", ".jpg");
			writeJpeg(f);
			p.addBodyParameter("file" + i, f);
		}
		String[] q = {"typeCode", typeCode, "storeId", "10", "storeNum", "A-101", "storeName", "好运一号铺", "comment", comment,
				"phone", "13800000000", "areaId", "1"};
		for (int i = 0; i < q.length; i += 2) {
			p.addQueryStringParameter(q[i], q[i + 1]);
		}
		// The seed only counts as done when the reply contains the quoted "1"; otherwise the test
		// stops before its real steps.
		assertTrue(send(HttpRequest.HttpMethod.POST, NetConstant.UP_LOAD_APPLY_NEW, p).contains("\"1\""));
	}

	private static int find(ListView lv, String comment) {
		for (int i = 0; i < lv.getCount(); i++) {
			Object o = lv.getItemAtPosition(i);
			if (comment.equals(o instanceof OrderDTO ? ((OrderDTO) o).getComment() : ((TodoEntity) o).getComment())) {
				return i;
			}
		}
		return -1;
	}

	private static ActivityController<ZXApplyListActivity> openList(String title, String comment) {
		ActivityController<ZXApplyListActivity> c = Robolectric.buildActivity(ZXApplyListActivity.class, new Intent().putExtra("title", title)).setup();
		// The list loads asynchronously, so this waits for the seeded row rather than any row.
		await(() -> find(list(c.get()), comment) >= 0);
		return c;
	}

	/**
	 * Last opened detail, kept so open can destroy it once it has finished.
	 */
	private ActivityController<ZXApplyDetailActivity> detail;

	/** 点列表的一行, 打开它启动的详情页, 等处理记录加载好 (先像系统那样销毁已关闭的上一个详情页). */
	private ZXApplyDetailActivity open(Activity list, int position) {
		// A finished detail is torn down before the next one is built, as the note on open says
		// the system would do.
		if (detail != null && detail.get().isFinishing()) {
			detail.pause().stop().destroy();
		}
		ListView lv = list(list);
		lv.performItemClick(row(lv, position), position, position);
		Intent next = shadowOf(list).getNextStartedActivity();
		detail = Robolectric.buildActivity(ZXApplyDetailActivity.class, next).setup();
		ZXApplyDetailActivity d = detail.get();
		// The history list fills after its own request, so the view checks wait for at least one
		// row.
		await(() -> ((ListView) d.findViewById(R.id.listview)).getCount() > 0);
		return d;
	}

	private static View history(Activity detail, int position) {
		ListView lv = (ListView) detail.findViewById(R.id.listview);
		return row(lv, position);
	}

	@Test
	public void myApplicationsOfACategoryAndOneOpened() throws Exception {
		String content = "招牌更换 " + System.nanoTime();
		// Five attachments are seeded so the detail must split them over two rows.
		seed("ZSFW", content, 5);
		ZXApplyListActivity list = openList("招商服务", content).get();
		assertEquals("招商服务", text(list, R.id.title));
		int at = find(list(list), content);
		View row = row(list(list), at);
		assertEquals("好运一号铺", text(row, R.id.tv_title));
		assertEquals(content, text(row, R.id.tv_content));
		ZXApplyDetailActivity d = open(list, at);
		assertEquals("招商服务详情", text(d, R.id.tv_title));
		View h = history(d, 0);
		assertEquals("商铺名称：好运一号铺", text(h, R.id.tv_store));
		assertEquals("内容：" + content, text(h, R.id.tv_content));
		assertEquals("联系电话：13800000000", text(h, R.id.tv_phone));
		assertEquals("待办者：物业服务中心", text(h, R.id.tv_executorName));
		LinearLayout first = (LinearLayout) h.findViewById(R.id.layoutAttach1), second = (LinearLayout) h.findViewById(R.id.layoutAttach2);
		// The first attachment row holds four thumbnails, so the fifth spills into a second row
		// that must be visible.
		assertEquals(4, first.getChildCount());
		assertEquals(1, second.getChildCount());
		assertEquals(View.VISIBLE, second.getVisibility());
		// 点附件缩略图看大图
		second.getChildAt(0).performClick();
		Intent big = shadowOf(d).getNextStartedActivity();
		// Tapping a thumbnail starts the image viewer with the attachment's upload address. The
		// test waits for a decoded bitmap, and one tap on the image closes the viewer.
		assertTrue(big.getStringExtra("uri").startsWith("https://www.circle-portal.example/Circle/upload/"));
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, big).setup().get();
		ImageView iv = (ImageView) image.findViewById(R.id.image);
		await(() -> iv.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		iv.performClick();
		assertTrue(image.isFinishing());
		// 别的会员没有申请: 显示"暂无数据"
		login("13900000002", "123456");
		ZXApplyListActivity empty = Robolectric.buildActivity(ZXApplyListActivity.class, new Intent().putExtra("title", "招商服务")).setup().get();
		View none = empty.findViewById(R.id.tv_noData);
		await(() -> none.isShown());
		assertEquals(0, list(empty).getCount());
	}

	@Test
	public void pagesOfFifteenPullUpForMoreAndPullDownToRefresh() throws Exception {
		String tag = "推广 " + System.nanoTime() + " #";
		// Sixteen entries make one full page of 15 plus one. Newest come first, so entry 1 is the
		// one left off page one.
		for (int i = 1; i <= 16; i++) {
			seed("TGFW", tag + i, 0);
		}
		ZXApplyListActivity list = openList("推广服务", tag + 16).get();
		ListView lv = list(list);
		assertEquals(15, lv.getCount());
		assertEquals(-1, find(lv, tag + 1));
		// 满一页: 拉到底再上拉, 加载第二页
		pullUp(list);
		await(() -> find(lv, tag + 1) >= 0);
		int all = lv.getCount();
		assertTrue(all > 15);
		// 第二页不满: 再上拉不再请求
		int asked = served("apply_list.jspx -> ");
		pullUp(list);
		assertEquals(asked, served("apply_list.jspx -> "));
		// 下拉刷新: 从第一页重新取, 新提交的在最前
		seed("TGFW", tag + 17, 0);
		// The list is scrolled to the top first so the drag counts as a pull-down refresh.
		lv.setSelection(0);
		ShadowLooper.idleMainLooper();
		drag(list, 50, 400);
		// The refresh starts again from page one: entry 17 appears at position 0 and the count
		// drops back to 15.
		await(() -> find(lv, tag + 17) == 0);
		assertEquals(15, lv.getCount());
	}

	/**
	 * 满一页 (15 条) 的列表: 断网时上拉, 会话失效又静默登录失败时上拉或下拉刷新, 都收起并留着已有的行;
	 * 之后上拉照样取到第二页的 last, 下拉照样刷新.
	 */
	private static void failedLoadsCanBeRetried(Activity a, String last) {
		// The caller must pass a list already showing a full page of 15, with last on page two.
		ListView lv = list(a);
		View noData = a.findViewById(R.id.tv_noData);
		pullUpOffline(a);
		// Relogin attempts are counted from here, so each wait below can tell that its own attempt
		// happened.
		int logins = served("login.jspx");
		sessionLost("wrong");
		pullUp(a);
		// A translation back to zero means the pull header has collapsed after the failed relogin.
		await(() -> served("login.jspx") > logins && lv.getTranslationY() == 0);
		assertEquals(15, lv.getCount());
		assertFalse(noData.isShown());
		sessionLost("123456");
		// With the right password back, the same pull-up now reaches page two and shows last.
		pullUp(a);
		await(() -> find(lv, last) >= 0);

		sessionLost("wrong");
		lv.setSelection(0);
		ShadowLooper.idleMainLooper();
		drag(a, 50, 400);
		// Two relogins already followed the snapshot, one failed and one good, so passing logins +
		// 2 shows this refresh tried its own.
		await(() -> served("login.jspx") > logins + 2 && lv.getTranslationY() == 0);
		sessionLost("123456");
		drag(a, 50, 400);
		// A good refresh puts the list back to one page of 15, with the no-data view hidden.
		await(() -> lv.getCount() == 15 && !noData.isShown());
	}

	@Test
	public void failedLoadsOfApplicationsAndNoticesCanBeRetried() throws Exception {
		String tag = "有偿 " + System.nanoTime() + " #";
		for (int i = 1; i <= 16; i++) {
			seed("YCFW", tag + i, 0);
		}
		failedLoadsCanBeRetried(openList("有偿服务", tag + 16).get(), tag + 1);
		// This member's notice list fills a page, so the same checks can run on it.
		login("13800000004", "123456");
		NoticeListActivity n = Robolectric.buildActivity(NoticeListActivity.class).setup().get();
		await(() -> list(n).getCount() == 15);
		failedLoadsCanBeRetried(n, "消防通道巡查通知1");
	}

	/** 在详情页填处理意见并提交, 返回提示. */
	private static String reply(ZXApplyDetailActivity d, String comment) {
		// The wait ends either when the detail closes on success or when its button is enabled
		// again after a refusal. The latest toast is then returned.
		type(d, R.id.et_content, comment);
		d.findViewById(R.id.tv_flow_finish).performClick();
		await(() -> d.isFinishing() || d.findViewById(R.id.tv_flow_finish).isEnabled());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void replyToAnApplicationThenCloseIt() throws Exception {
		String content = "装修噪音 " + System.nanoTime();
		seed("ZX", content, 0);
		ActivityController<ZXApplyListActivity> c = openList("装修申请", content);
		ZXApplyDetailActivity d = open(c.get(), find(list(c.get()), content));
		// An open application shows the submit area and the choice of how to handle it.
		assertEquals(View.VISIBLE, d.findViewById(R.id.submitLayout).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.deal_way).getVisibility());
		EditText et = (EditText) d.findViewById(R.id.et_content);
		et.setText(new String(new char[150]).replace('\0', '字'));
		et.setSelection(150);
		// The reply box keeps the same 150-character limit as the forms.
		et.getText().append("多");
		assertEquals("限150字以内", ShadowToast.getTextOfLatestToast());
		assertEquals(150, et.length());
		assertEquals("内容不能为空", reply(d, ""));
		// 会话失效又静默登录失败: 详情显示暂无数据, 提交提示失败且可再提交
		sessionLost("wrong");
		// A fresh detail built from the same intent shows no data when relogin fails. The older
		// detail is then used to show that submitting fails and can be retried.
		ZXApplyDetailActivity lost = Robolectric.buildActivity(ZXApplyDetailActivity.class, d.getIntent()).setup().get();
		await(() -> lost.findViewById(R.id.tv_noData).isShown());
		assertEquals("提交失败，请检查网络或联系客服", reply(d, "已补充施工图纸"));
		sessionLost("123456");
		// The detail has the same photo grid, so the form test's helper attaches one photo.
		ApplyFormTest.takePhoto(d);
		assertEquals("处理成功！", reply(d, "已补充施工图纸"));
		assertTrue(d.isFinishing());
		// 回复出现在处理记录里, 带一张附件
		c.pause().resume();
		await(() -> find(list(c.get()), content) >= 0);
		d = open(c.get(), find(list(c.get()), content));
		// The reply is history row 1, after the original at row 0, and carries its one attachment.
		View h = history(d, 1);
		assertEquals("内容：已补充施工图纸", text(h, R.id.tv_content));
		assertEquals(1, ((LinearLayout) h.findViewById(R.id.layoutAttach1)).getChildCount());
		assertEquals("待办者：物业服务中心", text(h, R.id.tv_executorName));
		// 选"确认办结"处理: 办结后列表里是已办结, 详情不再能处理
		((android.widget.Spinner) d.findViewById(R.id.spinner)).setSelection(1);
		assertEquals("处理成功！", reply(d, "同意办结"));
		c.pause().resume();
		await(() -> find(list(c.get()), content) >= 0);
		int at = find(list(c.get()), content);
		// Once closed, the list reports status 2 and the detail hides its submit area. Its history
		// has three rows, and the closing entry has no attachment.
		assertEquals(2, ((OrderDTO) list(c.get()).getItemAtPosition(at)).getStatus());
		d = open(c.get(), at);
		assertEquals(View.GONE, d.findViewById(R.id.submitLayout).getVisibility());
		assertEquals(3, ((ListView) d.findViewById(R.id.listview)).getCount());
		assertEquals(0, ((LinearLayout) history(d, 2).findViewById(R.id.layoutAttach1)).getChildCount());
	}

	@Test
	public void writtenNoticesToDoAndAnswerOne() throws Exception {
		String notice = "请于本月底前清理店铺门前堆放的杂物。";
		ActivityController<NoticeListActivity> c = Robolectric.buildActivity(NoticeListActivity.class).setup();
		await(() -> find(list(c.get()), notice) >= 0);
		assertEquals("通知待办", text(c.get(), R.id.title));
		// A notice addressed to another member's store must not be listed.
		assertEquals(-1, find(list(c.get()), "贵铺招牌需在两周内完成安全加固。")); // 别人店铺的通知
		// An unanswered notice has status 1; after the answer the list waits for status 2.
		assertEquals(1, ((TodoEntity) list(c.get()).getItemAtPosition(find(list(c.get()), notice))).getStatus());
		ZXApplyDetailActivity d = open(c.get(), find(list(c.get()), notice));
		assertEquals("书面通知详情", text(d, R.id.tv_title));
		assertEquals("商铺名称：好运一号铺", text(history(d, 0), R.id.tv_store));
		// Notices offer no choice of how to handle them.
		assertEquals(View.GONE, d.findViewById(R.id.deal_way).getVisibility());
		assertEquals("处理成功！", reply(d, "已清理完毕"));
		assertTrue(d.isFinishing());
		c.pause().resume();
		await(() -> find(list(c.get()), notice) >= 0 && ((TodoEntity) list(c.get()).getItemAtPosition(find(list(c.get()), notice))).getStatus() == 2);
		d = open(c.get(), find(list(c.get()), notice));
		assertEquals("内容：已清理完毕", text(history(d, 1), R.id.tv_content));
		// 已答复的通知再答复: 服务器拒绝
		assertEquals("该工单已处理，请刷新", reply(d, "再答复一次"));
		assertFalse(d.isFinishing());
	}
}
