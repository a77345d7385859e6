/*
 * End-to-end tests of the store camera screens, from the store list and snapshot grid through the
 * camera settings form, full screen, capture history and recordings. Before each test a separate
 * camera process on ports CAM1 and CAM2 is started once and reused, and the backend is reset.
 * Cameras with ports are registered directly through the save request, because the settings form
 * takes only a bare IP. The grid helpers idle the main looper before they read views, and
 * labelled() waits for a snapshot download, since a cell gets its name only then. Camera names
 * carry a per-run tag, so they never match cameras left by earlier runs.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.entity.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static com.draretia.circle.TestEnv.*;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * D11 店铺监控 (店铺列表, 快照宫格, 切换, 删除, 店铺图片与简介), D12 添加/修改摄像头, D13 全屏与抓拍,
 * D14 抓拍历史与大图, D15 录像列表与回放. 摄像头是本机上的替身 (stubs/server CameraStub), 地址写作 "本机地址:端口".
 */
@RunWith(AppTestRunner.class)
public class MonitorTest {
	/**
	 * Defaults to loopback and can be changed with the stub.addr system property.
	 */
	private static final String ADDR = System.getProperty("stub.addr", "127.0.0.1");
	private static final int CAM1 = 8801, CAM2 = 8802;
	/**
	 * The nanoTime remainder modulo 100000 is the suffix; for example, 123456789 ns gives "56789".
	 */
	private final String tag = String.valueOf(System.nanoTime() % 100000);

	@Before
	public void setUp() throws Exception {
		// The camera process must be listening before any screen asks for a snapshot.
		startCameras();
		reset();
		login("13800000000", "123456");
		clearStarted();
	}

	/**
	 * Synchronized and static, so one launch serves every test. If the port already answers, the
	 * running process is reused. Otherwise a new JVM on the same classpath is started, logging to
	 * target/camera.log and killed at shutdown. Polling stops after 300 tries at 50 ms, about 15
	 * s, even if the port never opens.
	 */
	private static synchronized void startCameras() throws Exception {
		if (!open(CAM2)) {
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					"com.draretia.stub.CameraStub", ADDR, CAM1 + "," + CAM2).redirectErrorStream(true).redirectOutput(new File("target/camera.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 300 && !open(CAM2); i++) {
				Thread.sleep(50);
			}
		}
	}

	private static boolean open(int port) {
		try (Socket s = new Socket()) {
			// A 200 ms connect timeout keeps the probe short. Any failure, including a refused
			// connection, counts as closed.
			s.connect(new InetSocketAddress(ADDR, port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** 带端口的摄像头由后台登记 (设置页只收纯 IP): 用应用的客户端发同一个 monitor_save 请求. */
	private static void addCamera(String storeNum, String name, int port) {
		// The exact success body is asserted, so a rejected registration fails the test here
		// instead of later in the grid.
		assertEquals("{\"status\":\"succeed\"}", post(NetConstant.SAVE_MONITOR, "store_num", storeNum, "monitor_name", name,
				"monitor_addr", ADDR + ":" + port, "username", "admin", "password", "123456"));
	}

	/** 应用手里的用户店铺: 我的店铺页取到的那些 (A-101, B-203). */
	private static ArrayList<Store> stores() {
		// The grid is read only after both stores load, so index 0 and 1 always exist.
		GridView g = Robolectric.buildActivity(MyStoreActivity.class).setup().get().findViewById(R.id.gridview);
		await(() -> g.getAdapter().getCount() == 2);
		ArrayList<Store> l = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			l.add((Store) g.getAdapter().getItem(i));
		}
		return l;
	}

	private static MonitorListActivity monitors(Store s) {
		return Robolectric.buildActivity(MonitorListActivity.class, new Intent().putExtra("currStore", s)).setup().get();
	}

	private static GridView cams(Activity list) {
		// The looper is idled first so posted adapter updates apply. The grid can still be null
		// before the activity shows it, and callers check for that.
		ShadowLooper.idleMainLooper();
		return list.findViewById(R.id.jk_grid);
	}

	/** 宫格里这个摄像头的位置; 最后一格是"添加". */
	private static int cell(GridView g, String name) {
		// The loop stops one cell short, because the last cell holds no Monitor. An absent name
		// gives -1.
		for (int i = 0; i < g.getAdapter().getCount() - 1; i++) {
			if (name.equals(((Monitor) g.getAdapter().getItem(i)).getMonitor_name())) {
				return i;
			}
		}
		return -1;
	}

	/** 格子上的名字: 快照下载好才写上. */
	private static boolean labelled(GridView g, String name) {
		// A null grid or a missing camera gives false instead of throwing, so the helper can be
		// polled inside await.
		return g != null && cell(g, name) >= 0 && name.equals(text(row(g, cell(g, name)), R.id.item_number));
	}

	/** 等到显示这句话的对话框, 按它的确定键. */
	private static void confirm(String message) {
		// Both the showing state and the message are matched, so an older dialog left on screen is
		// not confirmed by mistake.
		await(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static int width(ImageView v) {
		// A placeholder or empty image gives 0, so a width above 0 means a real bitmap was set.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
	}

	private static void longPress(GridView g, int pos, int item) {
		// The listener is called directly with a null view and the position as the id. The popup
		// it opens is then found as the application's latest popup window.
		g.getOnItemLongClickListener().onItemLongClick(g, null, pos, pos);
		ShadowLooper.idleMainLooper();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	@Test
	public void storeCamerasShowSnapshotsSwitchAndDelete() {
		String front = "前门" + tag, back = "后门" + tag;
		addCamera("B-203", front, CAM1);
		addCamera("B-203", back, CAM2);
		// 我的店铺 -> 监控: 店铺列表
		MyStoreActivity my = Robolectric.buildActivity(MyStoreActivity.class).setup().get();
		await(() -> ((GridView) my.findViewById(R.id.gridview)).getAdapter().getCount() == 2);
		assertTrue(my.findViewById(R.id.monitor).isShown());
		my.findViewById(R.id.monitor).performClick();
		StoreListActivity sl = next(my, StoreListActivity.class);
		GridView sg = sl.findViewById(R.id.store_list);
		View storeCell = row(sg, 1);
		assertEquals("好运二号铺", text(storeCell, R.id.store_name));
		// 店铺图取自后台的 8080 端口; 占位图是 48px
		await(() -> width((ImageView) storeCell.findViewById(R.id.store_img)) > 48);
		sg.performItemClick(null, 1, 1);
		MonitorListActivity ml = next(sl, MonitorListActivity.class);
		assertEquals("好运二号铺", text(ml, R.id.title));

		await(() -> labelled(cams(ml), front) && labelled(cams(ml), back));
		// Three columns is the default, and the two buttons switch between 2 and 3.
		assertEquals(3, cams(ml).getNumColumns());
		ml.findViewById(R.id.two_m_two).performClick();
		assertEquals(2, cams(ml).getNumColumns());
		ml.findViewById(R.id.three_m_three).performClick();
		assertEquals(3, cams(ml).getNumColumns());

		// 点格子切换视频
		GridView g = cams(ml);
		g.performItemClick(null, cell(g, back), 0);
		ShadowLooper.idleMainLooper();
		assertEquals("正在切换视频。。。", String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
		assertEquals("rtsp://" + ADDR + ":" + CAM2 + ":554", shadowOf((VideoView) ml.findViewById(R.id.video_frame)).getVideoURIString());

		// 长按 -> 删除 -> 确认, 列表重新打开, 没有了这个摄像头
		longPress(g, cell(g, front), R.id.delete);
		assertEquals("删除", ShadowToast.getTextOfLatestToast());
		confirm("确定要删除该摄像头吗？");
		// A confirmed delete closes the list and opens a fresh one, which must no longer hold the
		// deleted camera.
		await(ml::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		MonitorListActivity reloaded = next(ml, MonitorListActivity.class);
		await(() -> labelled(cams(reloaded), back));
		assertEquals(-1, cell(cams(reloaded), front));

		// 最后一格是"添加"
		cams(reloaded).performItemClick(null, cams(reloaded).getAdapter().getCount() - 1, 0);
		assertTrue(reloaded.isFinishing());
		assertEquals("好运二号铺", text(next(reloaded, MonitorSettingsActivity.class), R.id.store_name_tv));
	}

	@Test
	public void storeImageAndSummaryAreSaved() {
		MonitorListActivity ml = monitors(stores().get(1));
		// Submitting with neither image nor summary changed only prompts.
		assertEquals("更改店铺头像或店铺简介即可保存", clickForToast(ml, R.id.btn_submit));
		EditText summary = ml.findViewById(R.id.store_summary);
		// This enables the summary field, which becomes disabled again after a successful save.
		ml.findViewById(R.id.tv_updateStoreSummary).performClick();
		summary.setText("日用百货与文具" + tag);

		// 在相机里取消: 不拿旧照片去裁剪
		ml.findViewById(R.id.tv_updateStoreImg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
		// A cancelled camera result must not start a crop.
		shadowOf(ml).receiveResult(shadowOf(ml).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(ml).getNextStartedActivityForResult());
		// 换图: 相册选图 -> 裁剪 150x150
		ml.findViewById(R.id.tv_updateStoreImg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallery).performClick();
		shadowOf(ml).receiveResult(shadowOf(ml).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A gallery pick leads to a crop request with a 150 px output width.
		Intent crop = shadowOf(ml).getNextStartedActivityForResult().intent;
		assertEquals(150, crop.getIntExtra("outputX", 0));
		// 有的裁剪程序不直接交回图片 (没有 data): 不换图, 不闪退
		shadowOf(ml).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", "none"));
		shadowOf(ml).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertEquals(150, width((ImageView) ml.findViewById(R.id.iv_storeImg)));

		ml.findViewById(R.id.btn_submit).performClick();
		await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(summary.isEnabled());
		ml.findViewById(R.id.back).performClick();
		// Back returns result code 2 with the saved image path, which must match what the reloaded
		// store now holds.
		assertEquals(2, shadowOf(ml).getResultCode());
		Store saved = stores().get(1);
		assertEquals("日用百货与文具" + tag, saved.introduction);
		assertTrue(saved.storefront_img.startsWith("/Circle/upload/"));
		assertEquals(saved.storefront_img, shadowOf(ml).getResultIntent().getStringExtra("storeImgAddress"));
	}

	@Test
	public void cameraAddedFromTheNoCameraPromptThenEdited() {
		// Without a currStore extra the list closes at once.
		assertTrue(Robolectric.buildActivity(MonitorListActivity.class).setup().get().isFinishing());
		Store a101 = stores().get(0);
		a101.storefront_img = null; // 还没有店面图
		MonitorListActivity ml = monitors(a101);
		// Confirming the no-camera prompt closes the list and opens settings for this store.
		confirm("该店铺还没有设置监控");
		assertFalse(ml.findViewById(R.id.full_screen).isShown());
		assertTrue(ml.isFinishing());
		MonitorSettingsActivity ms = next(ml, MonitorSettingsActivity.class);
		assertFalse(ms.isFinishing());
		assertEquals("好运一号铺", text(ms, R.id.store_name_tv));

		// Each row pairs the text typed into fields[i] with the toast that save must show, so the
		// checks run in form order. For example, ADDR:8801 in the IP field is rejected because the
		// form accepts only a bare IP.
		String[][] steps = {{"", "位置必填"}, {"门口" + tag, "ip地址必填"}, {"256.1.1.1", "非法的ip地址，请重新输入"},
				{ADDR + ":" + CAM1, "非法的ip地址，请重新输入"}, {ADDR, "用户名必填"}, {"admin", "密码必填"}};
		int[] fields = {R.id.monitor_name, R.id.monitor_name, R.id.ip_address, R.id.ip_address, R.id.ip_address, R.id.username};
		for (int i = 0; i < steps.length; i++) {
			type(ms, fields[i], steps[i][0]);
			assertEquals(steps[i][1], clickForToast(ms, R.id.save));
		}
		type(ms, R.id.password, "123456");
		type(ms, R.id.port, "8000");
		ms.findViewById(R.id.save).performClick();
		confirm("保存成功,继续添加？");
		// Choosing to keep adding clears the IP field for the next camera.
		assertEquals("", text(ms, R.id.ip_address));

		// 长按 -> 修改: 设置页带着原来的值, 改名保存
		MonitorListActivity list = monitors(a101);
		// This camera is the store's only one, so it must sit in cell 0.
		await(() -> cams(list) != null && cell(cams(list), "门口" + tag) == 0);
		longPress(cams(list), 0, R.id.modify);
		MonitorSettingsActivity edit = next(list, MonitorSettingsActivity.class);
		assertEquals("门口" + tag, text(edit, R.id.monitor_name));
		assertEquals(ADDR, text(edit, R.id.ip_address));
		assertEquals("8000", text(edit, R.id.port));
		type(edit, R.id.monitor_name, "后仓" + tag);
		type(edit, R.id.port, "8080");
		edit.findViewById(R.id.save).performClick();
		confirm("修改成功");
		assertTrue(edit.isFinishing());
		MonitorListActivity after = monitors(a101);
		await(() -> cams(after) != null && cell(cams(after), "后仓" + tag) == 0);
		// The port is kept as text, so "8080" is compared as a string.
		assertEquals("8080", ((Monitor) cams(after).getAdapter().getItem(0)).getPort());
	}

	/** 一台连得上却不答话的摄像头 (只在端口上听); 关掉时, 向它要快照的下载失败. */
	private static ServerSocket silentCamera(int port) throws Exception {
		// Reusing the address lets the same port be bound again after close. Port 0 picks a free
		// port, and the backlog of 10 queues connections without anyone reading them, so snapshot
		// requests hang until close.
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(ADDR, port), 10);
		return s;
	}

	/** 宫格第 pos 格画好 (快照已显示) 的视图. */
	private static View drawn(GridView g, int pos) {
		View v = row(g, pos);
		// A cell counts as drawn only once its snapshot drawable is set.
		await(() -> ((ImageView) v.findViewById(R.id.image)).getDrawable() != null);
		return v;
	}

	@Test
	public void camerasGridWhileOneCameraDoesNotAnswer() throws Exception {
		// This user owns B-301. A Store with only store_num set is enough to open its list.
		login("13800000004", "123456");
		Store b301 = new Store();
		b301.store_num = "B-301";
		ServerSocket silent = silentCamera(0);
		int port = silent.getLocalPort();
		String store = "仓库" + tag, desk = "柜台" + tag;
		addCamera("B-301", store, port);
		addCamera("B-301", desk, CAM1);
		// 仓库的下载失败时页面已经关了: 提示出错, 不闪退
		ActivityController<MonitorListActivity> first = Robolectric.buildActivity(MonitorListActivity.class, new Intent().putExtra("currStore", b301)).setup();
		await(() -> labelled(cams(first.get()), desk));
		// The page is destroyed before the silent socket closes, so the pending download fails
		// with no page left. Only the error toast may follow.
		first.pause().stop().destroy();
		silent.close();
		String error = RuntimeEnvironment.getApplication().getString(R.string.request_error);
		await(() -> error.equals(ShadowToast.getTextOfLatestToast()));

		// 再开: 下载完之前宫格是缓存里的 (只有柜台), 点第一格切到柜台
		silent = silentCamera(port);
		MonitorListActivity ml = monitors(b301);
		// Two cells are the cached counter camera plus the add cell.
		await(() -> cams(ml) != null && cams(ml).getAdapter().getCount() == 2);
		cams(ml).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("rtsp://" + ADDR + ":" + CAM1 + ":554", shadowOf((VideoView) ml.findViewById(R.id.video_frame)).getVideoURIString());
		// 仓库的下载失败了, 宫格也换成新的两台
		silent.close();
		// Once the hanging download fails, the grid refreshes to both cameras plus the add cell,
		// which makes 3.
		await(() -> cams(ml).getAdapter().getCount() == 3);

		// 复用格子: 柜台的格子给没有快照的仓库或"添加", "添加"的格子给柜台, 都不留上一格的东西
		GridView g = cams(ml);
		int add = g.getAdapter().getCount() - 1;
		for (int to : new int[] {cell(g, store), add}) {
			// The drawn counter cell is passed in as the reused view. Both the snapshot-less
			// camera and the add cell must come back with no image and no label.
			View v = g.getAdapter().getView(to, drawn(g, cell(g, desk)), g);
			assertNull(((ImageView) v.findViewById(R.id.image)).getDrawable());
			assertEquals("", text(v, R.id.item_number));
		}
		// In the other direction, the add cell's view reused for the counter camera must carry no
		// leftover background.
		View v = g.getAdapter().getView(cell(g, desk), row(g, add), g);
		assertNull(v.findViewById(R.id.image).getBackground());
	}

	@Test
	public void fullScreenSnapshotHistoryAndRecordings() throws Exception {
		addCamera("B-203", "收银台" + tag, CAM1);
		MonitorListActivity ml = monitors(stores().get(1));
		await(() -> cams(ml) != null && cams(ml).getAdapter().getCount() > 1);
		ml.findViewById(R.id.full_screen).performClick();
		MonitorDetailActivity md = next(ml, MonitorDetailActivity.class);
		Monitor cam = (Monitor) md.getIntent().getSerializableExtra("curr_monitor");
		assertEquals("rtsp://" + MonitorHelper.getIp(cam.getMonitor_addr()) + ":554", shadowOf((VideoView) md.findViewById(R.id.video_frame)).getVideoURIString());

		// 抓拍两张, 缩略图各显示 5 秒
		File dir = new File(Environment.getExternalStorageDirectory(), "gzwt/" + cam.getMonitor_id());
		ImageView thumb = md.findViewById(R.id.monitor_capture_img);
		for (int n = 1; n <= 2; n++) {
			md.findViewById(R.id.photograph).performClick();
			await(() -> thumb.getVisibility() == View.VISIBLE);
			// Advancing the looper five seconds must hide the thumbnail.
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertEquals(View.GONE, thumb.getVisibility());
		}
		assertEquals(2, dir.list().length);
		assertEquals("放大图像", clickForToast(md, R.id.zoom_in));
		assertEquals("报警查询", clickForToast(md, R.id.query_alarm));
		started(md, AlarmListActivity.class);

		// D14 抓拍历史: 大图 (双击关闭), 长按删除一张, 清空
		md.findViewById(R.id.photograph_history).performClick();
		CaptureHistoryActivity history = next(md, CaptureHistoryActivity.class);
		GridView hg = history.findViewById(R.id.grid_view);
		assertEquals(2, hg.getAdapter().getCount());
		hg.performItemClick(null, 0, 0);
		BigImageActivity big = next(history, BigImageActivity.class);
		ImageView bigImage = big.findViewById(R.id.big_image);
		assertEquals(160, width(bigImage));
		// Two ACTION_DOWN events about 20 ms apart count as a double tap, which closes the big
		// image.
		for (int n = 0; n < 2; n++) {
			Thread.sleep(20);
			bigImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		}
		assertTrue(big.isFinishing());
		hg.getOnItemLongClickListener().onItemLongClick(hg, null, 0, 0);
		confirm("确定要删除图片？");
		assertEquals(1, hg.getAdapter().getCount());
		assertEquals(1, dir.list().length);
		assertEquals("清空", text(history, R.id.handle_tv));
		history.findViewById(R.id.handle_tv).performClick();
		confirm("确定清除抓拍记录？");
		assertEquals(0, hg.getAdapter().getCount());
		assertEquals(0, dir.list().length);

		// D15 录像列表与回放 (VideoView 收到写定的 rtsp 地址)
		md.findViewById(R.id.check_video).performClick();
		VideoRecordListActivity records = next(md, VideoRecordListActivity.class);
		assertEquals("文件选择", text(records, R.id.title));
		ListView rl = records.findViewById(R.id.listview);
		// The recording list has six fixed entries, and the first has a fixed time.
		assertEquals(6, rl.getAdapter().getCount());
		assertEquals("2016-04-13 10:36:22", text(row(rl, 0), R.id.record_time));
		rl.performItemClick(null, 0, 0);
		RecordDetailActivity play = next(records, RecordDetailActivity.class);
		assertEquals("录像回放 ", text(play, R.id.title));
		assertTrue(shadowOf((VideoView) play.findViewById(R.id.video_frame)).getVideoURIString().matches("rtsp://[\\d.]+:554"));

		// 摄像头上的密码已改: 抓拍失败
		cam.setPassword("changed");
		ActivityController<MonitorDetailActivity> c = Robolectric.buildActivity(MonitorDetailActivity.class, new Intent().putExtra("curr_monitor", cam)).setup();
		c.get().findViewById(R.id.photograph).performClick();
		await(() -> "抓拍失败".equals(ShadowToast.getTextOfLatestToast()));

		// 点过画面, 控件显示, 每秒倒数 5 秒后藏起; 页面先关了: 倒数停了, 不再改这个页面
		View video = c.get().findViewById(R.id.video_frame);
		// A tap shows the controls and starts a five-second countdown. Destroying the page first
		// must stop it.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		c.pause().stop().destroy();
		// The 6.5 s of real time is longer than the countdown. If the title is still visible
		// afterwards, the countdown no longer hid it after destroy.
		Thread.sleep(6500);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.title_layout).getVisibility());
	}
}
