package com.draretia.circle.page.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.RegisterActivity;
import com.draretia.circle.TestEnv;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A7 两步短信更换绑定手机, A8 查看并修改个人信息, A9 更换头像 (拍照或相册, 裁剪, 上传). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void setUp() {
		TestEnv.startServer();
		MyApp.client = null;
		CacheHelper.getInstance().clearCache();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String clickForToast(Activity a, int id) {
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestEnv.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	private static String newPhone(String prefix) {
		return prefix + String.format("%08d", System.nanoTime() % 100000000);
	}

	/** 用注册页注册一个新号码 (用户名即手机号, 密码 abc123) 并登录, 返回手机号. */
	private static String registerAndLogin() {
		String phone = newPhone("187");
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(r, R.id.et_phone, phone);
		clickForToast(r, R.id.identifyCode);
		type(r, R.id.et_identifyCode, TestEnv.smsCode(phone));
		type(r, R.id.et_ID, "440101199001011234");
		type(r, R.id.et_realName, "测试");
		type(r, R.id.et_username, phone);
		type(r, R.id.et_pwd, "abc123");
		type(r, R.id.et_confirmPwd, "abc123");
		assertEquals("注册成功", clickForToast(r, R.id.btn_register));
		TestEnv.login(phone, "abc123");
		return phone;
	}

	private static UserInfoActivity openUserInfo() {
		Intent i = new Intent(MyApp.getInstance(), UserInfoActivity.class).putExtra("user", CacheHelper.getInstance().getUser());
		return Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
	}

	@Test
	public void changeTheBoundPhoneInTwoSmsSteps() {
		String phone = registerAndLogin();
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.modifyPhone).performClick();
		ModifyPhoneFirstActivity one = next(settings, ModifyPhoneFirstActivity.class);
		assertEquals("请输入电话号码", clickForToast(one, R.id.tv_getcode));
		assertEquals("请输入手机号码", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_oriPhone, "1881234");
		assertEquals("手机号码无效", clickForToast(one, R.id.tv_getcode));
		assertEquals("请输入验证码", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_oriPhone, "13900000002");
		assertEquals("原手机号码不正确", clickForToast(one, R.id.tv_getcode));
		type(one, R.id.et_oriPhone, phone);
		MyApp.client = null; // 会话失效: 静默重新登录后重发
		assertEquals("验证码已发送", clickForToast(one, R.id.tv_getcode));
		TestEnv.await(() -> ((TextView) one.findViewById(R.id.tv_getcode)).getText().toString().endsWith("秒"));
		type(one, R.id.et_getCode, "000000");
		assertEquals("验证码错误或已过期", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_getCode, TestEnv.smsCode(phone));
		assertEquals("验证成功", clickForToast(one, R.id.tv_nextStep));
		assertTrue(one.isFinishing());
		ModifyPhoneSecondActivity two = next(one, ModifyPhoneSecondActivity.class);
		type(two, R.id.et_newPhone, "13800000000");
		assertEquals("该手机号已被使用", clickForToast(two, R.id.tv_getcode));
		String fresh = newPhone("170");
		type(two, R.id.et_newPhone, fresh);
		assertEquals("验证码已发送", clickForToast(two, R.id.tv_getcode));
		type(two, R.id.et_getCode, TestEnv.smsCode(fresh));
		assertEquals("手机号码修改成功", clickForToast(two, R.id.tv_nextStep));
		assertTrue(two.isFinishing());
		ModifyPhoneFinishActivity done = next(two, ModifyPhoneFinishActivity.class);
		done.findViewById(R.id.btn_confirm).performClick();
		assertTrue(done.isFinishing());
		TestEnv.login(fresh, "abc123");
		assertEquals(fresh, CacheHelper.getInstance().getUser().phone2);
	}

	@Test
	public void viewAndEditPersonalInformation() {
		registerAndLogin();
		UserInfoActivity a = openUserInfo();
		EditText name = a.findViewById(R.id.et_name);
		assertEquals("测试", name.getText().toString());
		assertEquals("440101199001011234", ((EditText) a.findViewById(R.id.et_idNumber)).getText().toString());
		assertEquals("未认证", ((TextView) a.findViewById(R.id.tv_shiMingRenZ)).getText().toString());
		TextView modify = a.findViewById(R.id.tv_modify);
		modify.performClick();
		assertEquals("完成", modify.getText().toString());
		assertTrue(name.isEnabled());
		type(a, R.id.et_name, "");
		assertEquals("姓名不能为空", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_name, "新名字");
		type(a, R.id.et_idNumber, "");
		assertEquals("身份证号不能为空", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_idNumber, "44010119");
		assertEquals("请输入有效的身份证号", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_idNumber, "44010319880707111x");
		type(a, R.id.et_phone, "");
		assertEquals("电话号码不能为空", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_phone, "12000000000");
		assertEquals("请输入有效的电话号码", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_phone, "13312345678");
		type(a, R.id.et_email, "new@mail");
		assertEquals("请输入有效的邮箱", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_email, "new@mail.com");
		assertEquals("修改信息成功", clickForToast(a, R.id.tv_modify));
		assertEquals("修改", modify.getText().toString());
		assertFalse(name.isEnabled());
		User u = CacheHelper.getInstance().getUser();
		TestEnv.login(u.phone2, "abc123");
		u = CacheHelper.getInstance().getUser();
		assertEquals("新名字", u.realname);
		assertEquals("44010319880707111X", u.idCard);
		assertEquals("13312345678", u.phone);
		assertEquals("new@mail.com", u.email);

		TestEnv.login("13800000000", "123456");
		a = openUserInfo();
		assertEquals("已认证", ((TextView) a.findViewById(R.id.tv_shiMingRenZ)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.tv_modify).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changeTheAvatarFromGalleryOrCameraThroughTheCrop() throws Exception {
		registerAndLogin();
		UserInfoActivity a = openUserInfo();
		ShadowActivity sa = shadowOf(a);
		for (int source : new int[] {R.id.tv_gallery, R.id.tv_camera}) {
			a.findViewById(R.id.layout_changeLogo).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(source).performClick();
			assertFalse(d.isShowing());
			Intent pick = sa.getNextStartedActivityForResult().intent;
			Uri picked = Uri.parse("content://media/external/images/media/7");
			sa.receiveResult(pick, Activity.RESULT_OK, source == R.id.tv_gallery ? new Intent().setData(picked) : null);
			assertEquals(source == R.id.tv_gallery ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			Intent crop = sa.getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			assertEquals(source == R.id.tv_gallery ? picked : pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
			Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
			cropped.eraseColor(Color.RED);
			ShadowToast.reset();
			sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
			TestEnv.await(() -> ShadowToast.getLatestToast() != null);
			assertEquals("修改头像成功", ShadowToast.getTextOfLatestToast());
			assertSame(cropped, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.user_img)).getDrawable()).getBitmap());
		}
		TestEnv.login(CacheHelper.getInstance().getUser().phone2, "abc123");
		ImageView shown = openUserInfo().findViewById(R.id.user_img);
		TestEnv.await(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(20, 20) == Color.RED);
	}
}
