/*
 * Drives the nine application forms end to end. Each test logs in, opens a category list, taps its
 * add button and works with the form that list starts. openForm waits for the mall spinner to
 * fill, and for the type spinner too when its layout is shown, before anything is selected. job
 * then picks options, attaches a camera photo, submits and looks for the new entry back in the
 * list by its unique content. The other tests walk each form through its refusals in the order its
 * checks run. Photos live in the static Bimp.drr list, which every form reads, so setUp clears it
 * before each test.
 */
package com.draretia.circle.page.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.OrderDTO;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.PhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C3-C11 九个申请表单 (从 C2 列表的"新增"进入, 提交后出现在该类列表里), 表单的校验, 以及共用的拍照/选图/预览删除. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApplyFormTest {

	/**
	 * Controller of the list the current form was opened from. openFormNoWait and
	 * openAfterSessionLoss replace it each time, and job pauses and resumes it so the list
	 * reloads.
	 */
	private ActivityController<ZXApplyListActivity> list;

	@Before
	public void setUp() {
		reset();
		// Bimp's photo list is static. Without clearing it, photos from an earlier test would
		// shift the grid positions these tests compute.
		Bimp.clearBitmapDataAndTempFile();
		// The forms prefill the phone field from this login, which the validation test asserts.
		login("13800000000", "123456");
	}

	/** 打开某类申请列表, 点"新增", 等表单的商场 (和类型) 加载好. */
	private Activity openForm(String title) throws Exception {
		Activity form = openFormNoWait(title);
		// The type spinner only has to fill when its layout is visible. Forms that hide it would
		// otherwise make the wait below never end.
		boolean typed = form.findViewById(R.id.spinnerLayout).getVisibility() == View.VISIBLE;
		// The wait stays inside openForm so callers can select options at once.
		await(() -> count(form, R.id.mall_spinner) > 0 && (!typed || count(form, R.id.spinner) > 0));
		return form;
	}

	/** 同上, 等到替身答了商场请求 (没有店铺的会员答空表). */
	private Activity openFormNoWait(String title) throws Exception {
		// The mall-request count is taken before the list starts, so the wait below only passes on
		// a request made for this form.
		int served = served("mall_stores.jspx -> ");
		list = Robolectric.buildActivity(ZXApplyListActivity.class, new Intent().putExtra("title", title)).setup();
		list.get().findViewById(R.id.add).performClick();
		Activity form = next(list.get(), null);
		// This waits for the reply to be served, not for spinner rows, because a member without
		// stores gets an empty table and the spinner would never fill.
		await(() -> served("mall_stores.jspx -> ") > served);
		return form;
	}

	/**
	 * Counts the adapter rows of the given spinner or grid, read through the AdapterView cast.
	 */
	private static int count(Activity a, int id) {
		return ((AdapterView<?>) a.findViewById(id)).getCount();
	}

	private static void pick(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
		// Idling the looper lets the selection listener run before the next step reads the form.
		ShadowLooper.idleMainLooper();
	}

	/** 点网格的"添加"格, 选"拍照"; 相机把照片写到代码指定的文件, 返回 RESULT_OK. */
	static void takePhoto(Activity form) throws Exception {
		AdapterView<?> grid = (AdapterView<?>) form.findViewById(R.id.gridview);
		// The add cell sits right after the chosen photos, so its position equals their count: 0
		// with no photos, 1 after one.
		int add = Bimp.drr.size();
		grid.performItemClick(row(grid, add), add, add);
		// Item 0 of the source dialog is the camera; the photo test uses item 1 for the gallery.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		camera(form);
		ShadowLooper.idleMainLooper();
	}

	/** 一次提交: 选商场/类型, 拍一张照片, 填内容, 提交; 返回列表后刷新, 新申请在列表里. */
	private void job(String title, int mall, int kind, String typeCode, String store) throws Exception {
		Activity form = openForm(title);
		pick(form, R.id.mall_spinner, mall);
		// A negative kind means the form offers no type, as in the decoration, parking and
		// promotion calls.
		if (kind >= 0) {
			pick(form, R.id.spinner, kind);
		}
		takePhoto(form);
		// nanoTime makes the content unique, so order() finds this run's entry even when the
		// server already holds entries of the same category.
		String content = title + " " + System.nanoTime();
		type(form, R.id.et_content, content);
		form.findViewById(R.id.commit_btn).performClick();
		// Submission is asynchronous. The form finishing marks success, and only then is the toast
		// checked.
		await(form::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming the list makes it fetch again, so the new entry can appear.
		list.pause().resume();
		ListView lv = list(list.get());
		await(() -> order(lv, content) != null);
		// The match is read again after the wait because the lambda cannot hand it out.
		OrderDTO o = order(lv, content);
		assertEquals(store, o.getStoreName());
		assertEquals(typeCode, o.getTypeCode());
	}

	/**
	 * Linear scan by comment. It returns null when nothing matches, which keeps the await in job
	 * polling.
	 */
	private static OrderDTO order(ListView lv, String comment) {
		for (int i = 0; i < lv.getCount(); i++) {
			OrderDTO o = (OrderDTO) lv.getItemAtPosition(i);
			if (comment.equals(o.getComment())) {
				return o;
			}
		}
		return null;
	}

	@Test
	public void decoration() throws Exception {
		// The mall index decides the expected store in each test: position 0 gives the first store
		// and position 1 the second, as here.
		job("装修申请", 1, -1, "ZX", "好运二号铺");
	}

	@Test
	public void facilityRepair() throws Exception {
		job("设施报修", 0, 1, "SSBX", "好运一号铺");
	}

	@Test
	public void openingOrLeave() throws Exception {
		job("开铺请假", 0, 1, "BKP", "好运一号铺");
	}

	@Test
	public void complaint() throws Exception {
		job("投诉服务", 1, 0, "LZJB", "好运二号铺");
	}

	@Test
	public void parking() throws Exception {
		job("停车管理", 0, -1, "TCGL", "好运一号铺");
	}

	@Test
	public void lease() throws Exception {
		job("租赁服务", 0, 1, "HTDQZZ", "好运一号铺");
	}

	@Test
	public void investment() throws Exception {
		job("招商服务", 0, 1, "ZSFW", "好运一号铺");
	}

	@Test
	public void promotion() throws Exception {
		job("推广服务", 1, -1, "TGFW", "好运二号铺");
	}

	@Test
	public void paidService() throws Exception {
		job("有偿服务", 0, 1, "YCFW", "好运一号铺");
	}

	/**
	 * All nine category titles, shared by the tests that loop over every form.
	 */
	private static final String[] TITLES = {"装修申请", "设施报修", "开铺请假", "投诉服务", "停车管理", "租赁服务", "招商服务", "推广服务", "有偿服务"};

	/** 点提交, 返回提示; 被拒时上传框已关, 按钮可再点. */
	private static String commit(Activity form) {
		View btn = form.findViewById(R.id.commit_btn);
		btn.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(btn.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void eachFormRefusesWhatItsChecksRefuse() throws Exception {
		for (String title : TITLES) {
			Activity form = openForm(title);
			// The paid-service form checks content before phone and words its phone message
			// differently, so the expected sequence branches on this flag.
			boolean paid = form instanceof AskForYCFWActivity;
			assertEquals("13800000000", ((EditText) form.findViewById(R.id.et_phone)).getText().toString());
			EditText content = (EditText) form.findViewById(R.id.et_content);
			// 150 copies of one character fill the limit exactly. Appending one more at the
			// cursor, like a typed key, must bring the toast while the length stays at 150.
			content.setText(new String(new char[150]).replace('\0', '字'));
			content.setSelection(150);
			content.getText().append("多"); // 像用户在末尾多打一个字
			assertEquals("限150字以内", ShadowToast.getTextOfLatestToast());
			assertEquals(150, content.length());
			// Both fields are emptied so each check is met in turn, with one field fixed after
			// each refusal.
			type(form, R.id.et_phone, "");
			type(form, R.id.et_content, "");
			if (paid) { // 有偿服务先查内容
				assertEquals(title, "内容不能为空！", commit(form));
				type(form, R.id.et_content, "需要保洁");
			}
			assertEquals(title, paid ? "联系电话不能为空！" : "电话号码不能为空！", commit(form));
			// A number starting with 12 is refused as invalid; the next line shows one starting
			// with 19 passes.
			type(form, R.id.et_phone, "12800000000");
			assertEquals(title, "请输入有效的电话号码", commit(form));
			type(form, R.id.et_phone, "19800000000"); // 19 开头的号码也有效
			if (!paid) {
				assertEquals(title, "内容不能为空！", commit(form));
			}
			// The surrogate pair is an emoji and must be refused before attachments are checked.
			type(form, R.id.et_content, "门口漏水\uD83D\uDE00");
			assertEquals(title, "不支持表情！", commit(form));
			type(form, R.id.et_content, "门口漏水");
			// With plain content, the missing photo is the last refusal, and the form must still
			// be open afterwards.
			assertEquals(title, "附件不能为空！", commit(form));
			assertFalse(form.isFinishing());
		}
	}

	@Test
	public void formsRefuseAMemberWithoutStores() throws Exception {
		// A freshly registered member has no stores. openFormNoWait is used because their mall
		// spinner stays empty.
		String phone = register();
		login(phone, "abc123");
		for (String title : TITLES) {
			Activity form = openFormNoWait(title);
			type(form, R.id.et_phone, phone);
			type(form, R.id.et_content, "申请");
			// The refusal comes even with phone and content filled.
			assertEquals(title, "您没有店铺，暂不能提交申请！", commit(form));
		}
	}

	/** 会话丢失后打开表单; wrongPassword 时静默登录也不成 (密码在别处改了). */
	private Activity openAfterSessionLoss(String title, boolean wrongPassword) throws Exception {
		// Login first so the list itself loads with a session. Then the client is dropped, so the
		// form's first requests need a silent relogin. With wrongPassword, the stored password is
		// replaced so that relogin fails.
		login("13800000000", "123456");
		list = Robolectric.buildActivity(ZXApplyListActivity.class, new Intent().putExtra("title", title)).setup();
		MyApp.client = null;
		if (wrongPassword) {
			MyApp.editor.putString("password", "wrong").commit();
		}
		list.get().findViewById(R.id.add).performClick();
		return next(list.get(), null);
	}

	@Test
	public void formsRefuseWhenTheirTypeListCameBackEmpty() throws Exception {
		// Only these six categories show a type list; decoration, parking and promotion hide it.
		for (String title : new String[] {"设施报修", "开铺请假", "投诉服务", "租赁服务", "招商服务", "有偿服务"}) {
			Activity form = openAfterSessionLoss(title, false); // 商场在静默登录后重取, 类型表只得到空表
			await(() -> count(form, R.id.store_spinner) > 0);
			// The stores arrive after the silent relogin while the type list stays empty, as the
			// note on the line above says.
			assertEquals(0, count(form, R.id.spinner));
			takePhoto(form);
			type(form, R.id.et_content, "申请");
			// Photo and content are present, so the empty type list is what blocks submission.
			assertEquals(title, "请检查网络或联系客服", commit(form));
		}
	}

	@Test
	public void formsTellWhenTheirStoresCannotBeLoaded() throws Exception {
		for (String title : TITLES) {
			// The toast is cleared so an earlier category's message cannot satisfy this wait.
			ShadowToast.reset();
			openAfterSessionLoss(title, true);
			await(() -> "请检查网络或联系客服".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void failedReloginOnSubmitLetsTheUserRetry() throws Exception {
		for (String title : TITLES) {
			// Each round logs in again and clears photos, because the previous round left a wrong
			// stored password and a photo in Bimp.
			login("13800000000", "123456");
			Bimp.clearBitmapDataAndTempFile();
			Activity form = openForm(title);
			takePhoto(form);
			type(form, R.id.et_content, "申请");
			// Session and password are broken only after the form has loaded, so only the submit's
			// relogin fails.
			MyApp.client = null;
			MyApp.editor.putString("password", "wrong").commit();
			View btn = form.findViewById(R.id.commit_btn);
			btn.performClick();
			// The button coming back enabled shows the failed relogin returned control to the
			// user.
			await(btn::isEnabled);
			assertTrue(title, ShadowToast.getTextOfLatestToast().endsWith("失败,登录已失效，请重新登录"));
		}
	}

	/** 设备的相册: MediaStore 图片表, 每行是一张真的 JPEG. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can fill it before the provider is created. The photo test clears it
		 * first.
		 */
		static final List<String> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Rows follow the caller's projection, so the columns come back in the order asked.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < files.size(); i++) {
				Object[] row = new Object[projection.length];
				for (int k = 0; k < projection.length; k++) {
					String col = projection[k];
					row[k] = col.equals(MediaStore.Images.Media.DATA) ? files.get(i) : col.equals(MediaStore.Images.Media._ID) ? "" + i : "Camera";
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Clicks a grid cell and idles the looper so the dialog, toast or started activity it causes
	 * is in place.
	 */
	private static void tapCell(Activity a, int position) {
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
		grid.performItemClick(row(grid, position), position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void photoFromCameraAndGalleryPreviewRemoveAndLimit() throws Exception {
		Gallery.files.clear();
		for (int i = 0; i < 10; i++) {
			File f = File.createTempFile("gallery", ".jpg");
			writeJpeg(f);
			Gallery.files.add(f.getPath());
		}
		// Registered under the "media" authority so MediaStore image queries reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		Activity form = openForm("停车管理");
		// After one camera photo, the add cell moves to position 1.
		takePhoto(form);
		// 相册中选: 一个相册, 进去后能再选 8 张, 第 9 张被拒
		tapCell(form, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent choose = shadowOf(form).getNextStartedActivityForResult().intent;
		ChoosePicActivity pick = Robolectric.buildActivity(ChoosePicActivity.class, choose).setup().get();
		// The picker shows a single album because every row has the same bucket name.
		assertEquals(1, count(pick, R.id.gridview));
		// The first tap opens the album in the same grid. One photo is already taken and the limit
		// is 9, so taps on cells 0 to 7 select eight images and the ninth tap is refused.
		tapCell(pick, 0);
		for (int i = 0; i < 9; i++) {
			tapCell(pick, i);
		}
		assertEquals("最多只能选择9张", ShadowToast.getTextOfLatestToast());
		assertEquals("完成(8/8)", text(pick, R.id.bt));
		pick.findViewById(R.id.bt).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		// The picker's result is handed to the form directly, with the intent it was started with.
		shadowOf(form).receiveResult(choose, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Nine photos plus the add cell make 10 cells. Position 0 is the camera photo, so gallery
		// file 7 lands at position 8.
		assertEquals(10, count(form, R.id.gridview));
		assertEquals(Gallery.files.get(7), Bimp.drr.get(8));
		// 满 9 张: 点"添加"格只提示
		android.app.Dialog sources = ShadowDialog.getLatestDialog();
		tapCell(form, 9);
		assertEquals("最多只能选择9张", ShadowToast.getTextOfLatestToast());
		assertSame(sources, ShadowDialog.getLatestDialog());
		// 预览第一张 (拍的那张) 并删除
		tapCell(form, 0);
		Intent preview = shadowOf(form).getNextStartedActivityForResult().intent;
		// The preview is started with the tapped position in the "ID" extra.
		assertEquals(0, preview.getIntExtra("ID", -1));
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, preview).setup().get();
		photo.findViewById(R.id.photo_bt_del).performClick();
		photo.findViewById(R.id.photo_bt_exit).performClick();
		assertTrue(photo.isFinishing());
		// The preview's own result code is passed back so the form applies the deletion.
		shadowOf(form).receiveResult(preview, shadowOf(photo).getResultCode(), null);
		ShadowLooper.idleMainLooper();
		// Deleting the camera photo leaves 8 photos plus the add cell, and gallery file 0 shifts
		// to position 0.
		assertEquals(9, count(form, R.id.gridview));
		assertEquals(Gallery.files.get(0), Bimp.drr.get(0));
		// The shifted cell must still show a drawable, so its thumbnail was loaded again.
		assertNotNull(((ImageView) ((AdapterView<?>) form.findViewById(R.id.gridview)).getAdapter().getView(0, null, null)).getDrawable());
		type(form, R.id.et_content, "车位划线");
		int stored = served("stored upload");
		form.findViewById(R.id.commit_btn).performClick();
		await(form::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// Each of the eight remaining photos is stored as one upload, so the counter grows by
		// exactly 8.
		assertEquals(stored + 8, served("stored upload"));
	}
}
