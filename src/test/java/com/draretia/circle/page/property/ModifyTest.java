/*
 * Robolectric tests for the two edit screens, run against the test backend that the TestEnv
 * helpers reach. Each test creates a real order through the backend and opens the edit activity
 * with a bean that points at it. It then checks the validation toasts, adds photos through the
 * attach dialog and the camera, and saves or commits. Afterwards it reads the order back from the
 * list and detail endpoints to check the comment, the attachments, the status and the store.
 * Bimp.drr and Bimp.max are static picture state shared by every screen, so they are cleared
 * before each test and before each new screen.
 */
package com.draretia.circle.page.property;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.entity.Apply;
import com.draretia.circle.entity.Complain;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C18 修改已保存的申请 (ModifyApplyActivity), C19 修改投诉 (ModifyComplainActivity, 图片经 UpLoadManager 上传). */
@RunWith(AppTestRunner.class)
public class ModifyTest {

	@Before
	public void setUp() throws Exception {
		// Bimp is cleared after reset and before login so that photos left by an earlier test are
		// not counted by takePhoto or uploaded by this one.
		reset();
		Bimp.clearBitmapDataAndTempFile();
		login("13800000000", "123456");
	}

	/** 在后台新建一张本人的工单, 返回其 id. */
	private static int newOrder(String type, String comment) throws Exception {
		// The save call's reply is not used for the id; the order is found again by its comment,
		// which callers make unique with System.nanoTime().
		post(NetConstant.DOMAIN + "/mobile/member/workflow/save_apply2.jspx", "storeId", "10", "typeCode", type, "comment", comment, "phone", "13800000000");
		return listed(type, "comment", comment).getInt("id");
	}

	/** 我的申请列表里 key 为 value 的那张工单. */
	private static JSONObject listed(String type, String key, String value) throws Exception {
		// Returns the first entry in dataResult whose key, read as a string, equals value, so an
		// id must be passed as id + "". If nothing matches, it throws AssertionError.
		JSONArray l = new JSONObject(post(NetConstant.DOMAIN + "/mobile/member/workflow/apply_list.jspx", "typeCode", type)).getJSONArray("dataResult");
		for (int i = 0; i < l.length(); i++) {
			if (value.equals(l.getJSONObject(i).getString(key))) {
				return l.getJSONObject(i);
			}
		}
		throw new AssertionError("order not listed");
	}

	private static JSONObject firstEntry(int id) throws Exception {
		// Reads element 0 of the order's detail dataResult; the tests read comment and
		// attachemtUrl from it.
		return new JSONObject(post(NetConstant.DOMAIN + "/mobile/member/workflow/apply_detail.jspx", "orderId", id + "")).getJSONArray("dataResult").getJSONObject(0);
	}

	/** 添加附件 → 拍照; 相机把照片写到请求的位置并返回 RESULT_OK. */
	private static void takePhoto(Activity a) throws Exception {
		// Waits on Bimp.max reaching the earlier drr size plus one, so it assumes the two move
		// together; two calls in a row expect 1 and then 2 from a cleared state.
		int before = Bimp.drr.size();
		a.findViewById(R.id.add_attach).performClick();
		// Item 0 of the attach dialog is the take-photo choice that camera(a) then answers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera(a);
		await(() -> Bimp.max == before + 1);
	}

	@Test
	public void savedApplicationIsEditedAndSavedWithTwoPhotosEachUploadedOnce() throws Exception {
		// Waits until login has filled the store_cache preference before the screen is built; the
		// spinner check on B-203 follows setup directly.
		await(() -> !"".equals(SPUtils.get(RuntimeEnvironment.getApplication(), "store_cache", "")));
		int id = newOrder("SSBX", "空调不制冷 " + System.nanoTime());
		Apply bean = new Apply();
		bean.setId(id);
		bean.setStatus(1);
		bean.setTxt1("设施报修&z&空调不制冷&z&B-203"); // 标题&z&内容&z&铺号
		Intent in = new Intent().putExtra("bean", bean).putExtra("title", "修改申请");
		ModifyApplyActivity a = Robolectric.buildActivity(ModifyApplyActivity.class, in).setup().get();
		// txt1 "设施报修&z&空调不制冷&z&B-203" splits into three fields: the third selects B-203 in the
		// spinner and the second fills the content box, as checked below.
		assertEquals("B-203", ((Spinner) a.findViewById(R.id.store_spinner)).getSelectedItem());
		ListView handling = (ListView) a.findViewById(R.id.lv_handleInfo);
		assertEquals(1, handling.getCount()); // 无处理记录时显示 "客服" 占位
		assertEquals("空调不制冷", ((EditText) a.findViewById(R.id.content)).getText().toString());

		type(a, R.id.content, "");
		a.findViewById(R.id.commit_btn).performClick();
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		type(a, R.id.content, "空调漏水\uD83D\uDE00");
		a.findViewById(R.id.commit_btn).performClick();
		assertEquals("不支持表情！", ShadowToast.getTextOfLatestToast());
		// A rejected commit must leave the button enabled so that the user can correct the text
		// and try again.
		assertTrue(a.findViewById(R.id.commit_btn).isEnabled());

		// 两张照片各传一次; 存为草稿, 铺号取下拉框里的 B-203
		takePhoto(a);
		takePhoto(a);
		type(a, R.id.content, "空调漏水, 请尽快上门");
		// 断网, 会话失效时上传失败: 按钮恢复, 可再保存
		offline(true);
		// The network is restored in finally so that a failing await cannot leave later steps and
		// tests offline.
		try {
			a.findViewById(R.id.save_btn).performClick();
			await(() -> a.findViewById(R.id.save_btn).isEnabled());
		} finally {
			offline(false);
		}
		MyApp.client = null;
		// Snapshot of the upload counter; the save without a client must try exactly two uploads,
		// one per photo, and then re-enable the button without closing.
		int asked = served("o_upload_attachment");
		a.findViewById(R.id.save_btn).performClick();
		await(() -> served("o_upload_attachment") == asked + 2 && a.findViewById(R.id.save_btn).isEnabled());
		assertFalse(a.isFinishing());
		login("13800000000", "123456");
		// After login again, the counter of stored uploads must rise by exactly 2: each photo is
		// stored once even though earlier saves already tried it.
		int uploads = served("stored upload");
		a.findViewById(R.id.save_btn).performClick();
		await(a::isFinishing);
		assertEquals(2, served("stored upload") - uploads);
		JSONObject e = firstEntry(id);
		assertEquals("空调漏水, 请尽快上门", e.getString("comment"));
		JSONArray files = e.getJSONArray("attachemtUrl");
		assertEquals(2, files.length());
		// Two different URLs prove that the two photos were not stored as one file.
		assertNotEquals(files.getString(0), files.getString(1));
		assertTrue(files.getString(0).contains("/Circle/upload/"));
		JSONObject saved = listed("SSBX", "id", id + "");
		assertEquals(0, saved.getInt("status"));
		assertEquals("好运二号铺", saved.getString("storeName"));

		// 申请已办结后再改: 提示原因, 页面留着
		Bimp.clearBitmapDataAndTempFile();
		post(NetConstant.ZX_DETAIL_FINISH, "orderId", id + "", "comment", "已修好", "action", "2");
		// Reuses the same intent, whose bean still says status 1, while the backend has already
		// finished the order, so only the server's answer can refuse it.
		ModifyApplyActivity b = Robolectric.buildActivity(ModifyApplyActivity.class, in).setup().get();
		b.findViewById(R.id.commit_btn).performClick();
		// The refusal arrives through the network, so the toast is awaited instead of being read
		// at once.
		await(() -> "申请不存在或已办结".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());
		assertTrue(b.findViewById(R.id.commit_btn).isEnabled());
	}

	@Test
	public void complaintIsEditedWithAPhotoUploadedByTheUploadManager() throws Exception {
		int id = newOrder("JYTS", "门口积水 " + System.nanoTime());
		// Gson reads this lenient JSON with unquoted keys and single quotes; the one
		// attachmentPath entry becomes the single row that lv_attach checks below.
		String json = "{id:" + id + ",title:'建议投诉',content:'门口积水',submitDate:'2024-05-01 10:00',attachmentPath:['/Circle/img/a1.png']}";
		Intent in = new Intent().putExtra("bean", GsonUtil.jsonToBean(json, Complain.class));
		ModifyComplainActivity a = Robolectric.buildActivity(ModifyComplainActivity.class, in).setup().get();
		assertEquals(1, ((ListView) a.findViewById(R.id.lv_attach)).getCount());
		type(a, R.id.content, "");
		a.findViewById(R.id.commit_btn).performClick();
		// The text is compared exactly; it differs from the apply screen's message, which ends
		// with a full-width exclamation mark.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		takePhoto(a);
		type(a, R.id.content, "门口积水, 已两天");
		a.findViewById(R.id.commit_btn).performClick();
		// A successful commit closes the screen and then shows "提交成功"; the detail entry below must
		// carry the new comment and an uploaded path.
		await(a::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject e = firstEntry(id);
		assertEquals("门口积水, 已两天", e.getString("comment"));
		assertTrue(e.getJSONArray("attachemtUrl").getString(0).contains("/Circle/upload/"));

		// 后台拒绝 (投诉不存在): 提示失败, 页面留着
		Intent gone = new Intent().putExtra("bean", GsonUtil.jsonToBean("{id:1,title:'建议投诉',content:'x'}", Complain.class));
		ModifyComplainActivity b = Robolectric.buildActivity(ModifyComplainActivity.class, gone).setup().get();
		b.findViewById(R.id.commit_btn).performClick();
		await(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(b.isFinishing());
		assertTrue(b.findViewById(R.id.commit_btn).isEnabled());
		// 会话失效又静默登录失败: 同样提示失败, 可再提交
		Bimp.clearBitmapDataAndTempFile();
		sessionLost("wrong");
		// Clears the toasts because the previous step already showed "提交失败"; without this, the
		// await below would pass at once on the old toast.
		ShadowToast.reset();
		b.findViewById(R.id.commit_btn).performClick();
		await(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(b.findViewById(R.id.commit_btn).isEnabled());
	}
}
