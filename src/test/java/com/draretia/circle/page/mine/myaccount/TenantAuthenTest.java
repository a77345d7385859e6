/*
 * Walks the two-step merchant authentication. Step one checks identity fields and an SMS code,
 * then starts step two with an intent carrying those values. Step two takes a bank, an account, a
 * province and city and six photos, and either saves a draft or submits. Tests that change server
 * state register a fresh merchant. audit() posts a review result, which decides whether collecting
 * money leads to the fail page, the read-only form or the collect page. The camera and gallery are
 * replaced by writing a PNG and feeding back an activity result.
 */
package com.draretia.circle.page.mine.myaccount;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.BankEntity;
import com.draretia.circle.entity.StoreDetail;
import com.draretia.circle.page.mine.CacheHelper;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import static com.draretia.circle.TestEnv.*;
import static com.draretia.circle.page.mine.myaccount.MyAccountTest.fromMine;
import static com.draretia.circle.page.mine.myaccount.MyAccountTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E2 按审核结果分流, E3 认证第一步, E4 认证第二步 (保存 / 提交), E9 修改未通过的认证. */
@RunWith(AppTestRunner.class)
public class TenantAuthenTest {

	/**
	 * Listed in the order in which submit reports missing photos; the step-two validation test
	 * depends on this through PHOTOS[k - 3].
	 */
	private static final int[] PHOTOS = {R.id.iv_logo, R.id.iv_idCardFront, R.id.iv_idCardBack, R.id.iv_idCardHand,
			R.id.iv_bankCardFront, R.id.iv_license};

	@Before
	public void setUp() {
		reset();
	}

	/** 注册一个新号码 (替身的注册接口) 并登录; 返回手机号. */
	private static String newMerchant() throws Exception {
		// Registration needs an SMS code sent first and must reply with status "1". The test then
		// waits for the cached user, because audit() reads its member id.
		String m = newPhone("137");
		postOutsideApp("/Circle/common/sms/sendRegisterMsg.jhtml", "mobile=" + m);
		assertTrue(postOutsideApp("/Circle/memberMobile/doRegister.jhtml", "mobile=" + m + "&username=u" + m + "&password=123456"
				+ "&confirmPassword=123456&realName=" + URLEncoder.encode("赵六", "UTF-8") + "&idCard=44010619900101123x&randCode=" + smsCode(m)).contains("\"1\""));
		login(m, "123456");
		await(() -> CacheHelper.getInstance().getUser() != null);
		return m;
	}

	/**
	 * Status 3 is used for a rejection with a reason and 2 for approval.
	 */
	private static void audit(int status, String info) throws Exception {
		String id = CacheHelper.getInstance().getUser().getMemberId();
		assertTrue(postOutsideApp("/stub/merchant_audit", "memberId=" + id + "&status=" + status + "&authInfo=" + URLEncoder.encode(info, "UTF-8")).contains("\"1\""));
	}

	/** 让界面走一次布局 (Spinner 的选中事件在布局里发出). */
	private static void idle() {
		// Runs the looper for 100 ms so that the layout pass, and with it the Spinner's selection
		// event, takes place.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private static void nextAndExpect(Activity a, String toast) {
		a.findViewById(R.id.tv_nextStep).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** 第一步: 取验证码, 填上, 勾选已阅读, 下一步; 返回启动第二步的 intent. */
	private static Intent stepOneNext(TenantAuthenActivity a) {
		// A countdown text ending in seconds shows that the code was sent; the code is then
		// fetched from the server by the entered phone number.
		assertEquals("验证码已发送", clickForToast(a, R.id.tv_getcode));
		await(() -> text(a, R.id.tv_getcode).endsWith("秒"));
		type(a, R.id.et_identifyCode, smsCode(text(a, R.id.et_phone)));
		((CheckBox) a.findViewById(R.id.cb_alreadyRead)).setChecked(true);
		a.findViewById(R.id.tv_nextStep).performClick();
		// Returns the intent instead of a built activity, so one test can create step two only
		// partway.
		return started(a, TenantAuthenPicActivity.class);
	}

	private static TenantAuthenPicActivity stepOne(TenantAuthenActivity a) {
		return Robolectric.buildActivity(TenantAuthenPicActivity.class, stepOneNext(a)).setup().get();
	}

	/** 点图片, 在弹出框选拍照或相册, 相机 / 图库返回一张图. */
	private static void photo(Activity pic, int iv, boolean camera) throws Exception {
		pic.findViewById(iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(camera ? R.id.tv_camera : R.id.tv_gallery).performClick();
		Intent req = shadowOf(pic).getNextStartedActivity();
		// The camera writes to the file the app named in EXTRA_OUTPUT and returns no data. The
		// gallery returns the picked file's URI, and each photo view has its own file name.
		File f = camera ? new File(((Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(Environment.getExternalStorageDirectory(), "DCIM/p" + iv + ".png");
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, req.getAction());
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The result is delivered to the activity that asked, as the camera or gallery would
		// deliver it.
		shadowOf(pic).receiveResult(req, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(f)));
	}

	/** 开户地区: 两个滚轮选省和市, 确定. */
	private static void province(Activity pic, int p, int c) {
		pic.findViewById(R.id.tv_bankProvince).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((WheelView) d.findViewById(R.id.id_province)).setCurrentItem(p);
		((WheelView) d.findViewById(R.id.id_city)).setCurrentItem(c);
		d.findViewById(R.id.tv_confirm).performClick();
	}

	private static void account(Activity pic, int bank) {
		Spinner banks = (Spinner) pic.findViewById(R.id.bank_spinner);
		// The bank list loads asynchronously with three entries, so the selection is made only
		// after it has arrived.
		await(() -> banks.getAdapter().getCount() == 3);
		banks.setSelection(bank);
		((Spinner) pic.findViewById(R.id.spinner)).setSelection(1);
		type(pic, R.id.et_accountName, "赵六商行");
		type(pic, R.id.et_bankAccount, "6222000011112222");
	}

	@Test
	public void submitThenRouteByTheReviewAndFixAFailedOne() throws Exception {
		String phone = newMerchant();
		Activity account = fromMine(R.id.tv_myAccount);
		account.findViewById(R.id.btn_collectMoney).performClick();
		TenantAuthenActivity one = next(account, TenantAuthenActivity.class);
		assertEquals("u" + phone, text(one, R.id.et_tenantName)); // 缓存的用户资料
		// The ID entered with a lowercase x at registration is shown with an uppercase X.
		assertEquals("44010619900101123X", text(one, R.id.et_ID));
		type(one, R.id.et_address, "三期C区8号");
		TenantAuthenPicActivity pic = stepOne(one);
		account(pic, 1);
		province(pic, 0, 1);
		assertEquals("广东省-深圳市", text(pic, R.id.tv_bankProvince));
		for (int k = 0; k < PHOTOS.length; k++) {
			// Even indices use the camera and odd ones the gallery, so both paths are used.
			photo(pic, PHOTOS[k], k % 2 == 0);
		}
		pic.findViewById(R.id.btn_submit).performClick();
		Activity done = next(pic, TenantAuthenFinishActivity.class);
		assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
		done.findViewById(R.id.tv_finish).performClick();
		// Finishing closes all three authentication pages.
		assertTrue(one.isFinishing() && pic.isFinishing() && done.isFinishing());

		// 审核中: 收款又回到认证, 只能查看
		account.findViewById(R.id.btn_collectMoney).performClick();
		// The status check is asynchronous, so the test waits for an intent before reading
		// editStatus 2 (view-only while under review).
		await(() -> shadowOf(account).peekNextStartedActivity() != null);
		assertEquals(2, shadowOf(account).getNextStartedActivity().getIntExtra("editStatus", 0));

		// 审核未通过: 看原因, 去修改, 已上传的图片算数, 再提交
		audit(3, "营业执照不清晰");
		account.findViewById(R.id.btn_collectMoney).performClick();
		AuthenFailActivity fail = next(account, AuthenFailActivity.class);
		assertEquals("营业执照不清晰", text(fail, R.id.tv_failReason));
		fail.findViewById(R.id.tv_toModify).performClick();
		one = next(fail, TenantAuthenActivity.class);
		// After a rejection the form is editable again.
		assertTrue(one.findViewById(R.id.et_tenantName).isEnabled());
		type(one, R.id.et_tenantName, "赵六茶行");
		pic = stepOne(one);
		account(pic, 2);
		// Only the licence is taken again; the photos from the first submission still count.
		photo(pic, R.id.iv_license, true);
		pic.findViewById(R.id.btn_submit).performClick();
		next(pic, TenantAuthenFinishActivity.class);

		audit(2, "");
		// After approval, collecting money opens the collect page.
		account.findViewById(R.id.btn_collectMoney).performClick();
		next(account, CollectMoneyActivity.class);
	}

	@Test
	public void stepOneChecksEachFieldPairsMallAndStoreAndChecksTheSmsCode() {
		login("13800000000", "123456");
		TenantAuthenActivity a = Robolectric.buildActivity(TenantAuthenActivity.class,
				new Intent().putExtra("editStatus", 1)).setup().get();
		Spinner area = (Spinner) a.findViewById(R.id.area_spinner), store = (Spinner) a.findViewById(R.id.store_spinner);
		// Areas load asynchronously. Choosing the second area leaves one store, whose number is
		// passed on to step two.
		await(() -> area.getAdapter().getCount() == 2);
		area.setSelection(1);
		idle();
		assertEquals(1, store.getAdapter().getCount());
		assertEquals("B-203", ((StoreDetail) store.getSelectedItem()).getStoreNum());
		// Clears the prefilled fields, so each check below fires in turn.
		for (int id : new int[] {R.id.et_tenantName, R.id.et_realName, R.id.et_ID, R.id.et_phone}) {
			type(a, id, "");
		}
		// The checks run in a fixed order, so each corrected field reveals the next message.
		nextAndExpect(a, "请输入商家名称");
		type(a, R.id.et_tenantName, "好运商行");
		nextAndExpect(a, "请输入姓名");
		type(a, R.id.et_realName, "张三");
		nextAndExpect(a, "请输入身份证号");
		EditText id = (EditText) a.findViewById(R.id.et_ID);
		type(a, R.id.et_ID, "44010119900101123x");
		// The cursor is put after the 18th character. Inserting a 19th is refused with a toast and
		// leaves the text as it was.
		id.setSelection(18);
		id.getText().insert(18, "9");
		assertEquals("限18位以内", ShadowToast.getTextOfLatestToast());
		assertEquals("44010119900101123x", text(a, R.id.et_ID));
		// Fourteen characters fail the ID format check.
		type(a, R.id.et_ID, "44010119900101");
		nextAndExpect(a, "身份证号格式不正确");
		type(a, R.id.et_ID, "44010119900101123x");
		nextAndExpect(a, "请输入电话号码");
		// Getting a code runs the same phone checks as the next-step button.
		a.findViewById(R.id.tv_getcode).performClick();
		assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_phone, "12800000000");
		nextAndExpect(a, "手机号码无效");
		a.findViewById(R.id.tv_getcode).performClick();
		assertEquals("手机号码无效", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_phone, "19800000000");
		nextAndExpect(a, "请输入验证码");
		// Any code passes the local check; the agreement checkbox is checked before the server
		// verifies the code. A wrong code starts no page.
		type(a, R.id.et_identifyCode, "x");
		nextAndExpect(a, "请阅读《账户服务通知》");
		((CheckBox) a.findViewById(R.id.cb_alreadyRead)).setChecked(true);
		a.findViewById(R.id.tv_nextStep).performClick();
		await(() -> "验证码错误或已过期".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
		// 会话失效, 静默登录也失败: 获取验证码又能点
		MyApp.sp.edit().putString("password", "654321").commit();
		MyApp.client = null;
		a.findViewById(R.id.tv_getcode).performClick();
		await(() -> a.findViewById(R.id.tv_getcode).isEnabled());
		// Logging in again restores a working session for the real code.
		login("13800000000", "123456");
		Intent next = stepOne(a).getIntent();
		// The intent carries the ID in upper case, "2" as the id of the second area, and the
		// chosen store number.
		assertEquals("44010119900101123X", next.getStringExtra("idCard"));
		assertEquals("2", next.getStringExtra("areaId"));
		assertEquals("B-203", next.getStringExtra("storeNum"));
	}

	@Test
	public void joinedMerchantViewsItsRecordReadOnly() {
		login("13800000000", "123456");
		Activity account = fromMine(R.id.tv_myAccount);
		account.findViewById(R.id.btn_identification).performClick();
		TenantAuthenActivity a = next(account, TenantAuthenActivity.class);
		Spinner store = (Spinner) a.findViewById(R.id.store_spinner);
		await(() -> store.getAdapter().getCount() > 0);
		assertEquals("A-101", ((StoreDetail) store.getSelectedItem()).getStoreNum());
		// For a joined merchant, the area and phone are locked and the agreement and code controls
		// are hidden.
		assertFalse(a.findViewById(R.id.area_spinner).isEnabled());
		assertFalse(a.findViewById(R.id.et_phone).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.readLayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_getcode).getVisibility());
		// In read-only mode the next step opens without an SMS code.
		a.findViewById(R.id.tv_nextStep).performClick();
		TenantAuthenPicActivity pic = next(a, TenantAuthenPicActivity.class);
		Spinner banks = (Spinner) pic.findViewById(R.id.bank_spinner);
		await(() -> banks.getAdapter().getCount() == 3);
		// Step two is prefilled from the existing record and cannot be edited.
		assertEquals("GZRCB", ((BankEntity) banks.getSelectedItem()).getId());
		assertEquals("张三", text(pic, R.id.et_accountName));
		assertEquals("广东-广州", text(pic, R.id.tv_bankProvince));
		assertFalse(pic.findViewById(R.id.iv_license).isEnabled());
		assertEquals(View.GONE, pic.findViewById(R.id.buttonLayout).getVisibility());
	}

	@Test
	public void stepTwoNeedsABankToSaveAndEverythingToSubmit() throws Exception {
		newMerchant();
		Activity account = fromMine(R.id.tv_myAccount);
		account.findViewById(R.id.btn_collectMoney).performClick();
		TenantAuthenActivity one = next(account, TenantAuthenActivity.class);
		// 银行列表回来之前就点保存
		ActivityController<TenantAuthenPicActivity> c = Robolectric.buildActivity(TenantAuthenPicActivity.class, stepOneNext(one)).create();
		TenantAuthenPicActivity pic = c.get();
		pic.findViewById(R.id.btn_save).performClick();
		assertEquals("开户银行不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(pic.findViewById(R.id.btn_save).isEnabled());
		// Completes the lifecycle so that the bank list loads.
		c.start().resume().visible();
		Spinner banks = (Spinner) pic.findViewById(R.id.bank_spinner);
		await(() -> banks.getAdapter().getCount() == 3);
		// need follows the order of submit's checks. Each pass fixes the reported item so that the
		// next submit reports the next one.
		String[] need = {"请上传头像", "请输入开户名", "请输入银行账号", "请输入开户地区", "请上传负责人身份证（正面）",
				"请上传负责人身份证（背面）", "请上传负责人手持身份证", "请上传银行卡（正面）", "请上传营业执照"};
		for (int k = 0; k < need.length; k++) {
			if (k == 5) { // 在相机里取消: 这一格仍是空的
				pic.findViewById(PHOTOS[2]).performClick();
				ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
				shadowOf(pic).receiveResult(shadowOf(pic).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			}
			pic.findViewById(R.id.btn_submit).performClick();
			assertEquals(need[k], ShadowToast.getTextOfLatestToast());
			if (k == 0) {
				photo(pic, R.id.iv_logo, false);
			} else if (k == 1) {
				type(pic, R.id.et_accountName, "草稿");
			} else if (k == 2) {
				type(pic, R.id.et_bankAccount, "6222");
			} else if (k == 3) {
				province(pic, 1, 0);
			} else if (k < 8) {
				photo(pic, PHOTOS[k - 3], true);
			}
		}
		// 会话失效, 静默登录也失败 (密码已在别处改过): 两个按钮又能点
		MyApp.sp.edit().putString("password", "654321").commit();
		MyApp.client = null;
		View save = pic.findViewById(R.id.btn_save);
		save.performClick();
		// Save is disabled during its request and enabled again after the failed login, together
		// with submit.
		await(save::isEnabled);
		assertTrue(pic.findViewById(R.id.btn_submit).isEnabled());
		MyApp.sp.edit().putString("password", "123456").commit();
		// 保存草稿: 关掉两步, 替身记下草稿, 收款仍回到认证 (可编辑, 带着草稿)
		pic.findViewById(R.id.btn_save).performClick();
		await(pic::isFinishing);
		assertTrue(one.isFinishing());
		// This toast uses a custom view, so its text is read from that view.
		assertEquals("保存成功！", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		account.findViewById(R.id.btn_collectMoney).performClick();
		one = next(account, TenantAuthenActivity.class);
		assertTrue(one.findViewById(R.id.et_tenantName).isEnabled());
		pic = stepOne(one);
		// The saved draft's province and account name come back on the next pass through step one.
		assertEquals("北京市-北京市", text(pic, R.id.tv_bankProvince));
		assertEquals("草稿", text(pic, R.id.et_accountName));
	}
}
