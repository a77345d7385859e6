/*
 * Walks the account flows end to end: SMS password retrieval, the forced change after login,
 * changing the password with the old one, the two-step phone change, editing personal data and
 * replacing the avatar. Screens are chained with next(), which takes the activity that the
 * previous screen started, and clickForToast() clicks a view and returns the toast text. Each run
 * of checks therefore follows the order in which a screen validates its fields. setUp resets the
 * environment before each test.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A4 短信找回密码, A5 登录后强制修改密码, A6 凭原密码修改密码, A7 两步短信更换绑定手机, A8 查看并修改个人信息,
 * A9 更换头像 (拍照或相册, 裁剪, 上传). 会改动账号的用例都用新注册的号码.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		reset();
	}

	private static UserInfoActivity openUserInfo() {
		// The cached user goes in as the "user" extra, as the personal center passes it; this
		// needs a prior login.
		Intent i = new Intent(MyApp.getInstance(), UserInfoActivity.class).putExtra("user", CacheHelper.getInstance().getUser());
		return Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
	}

	@Test
	public void retrieveForgottenPasswordWithSmsCode() {
		String phone = register();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgetPwd).performClick();
		RetriPwdActivity a = next(login, RetriPwdActivity.class);
		// The get-code button checks in order: an empty number, an invalid number, a number not
		// registered, and only then sends the SMS.
		assertEquals("请输入电话号码", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, "1380000");
		assertEquals("手机号码无效", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, "13899999999");
		assertEquals("该手机号未注册", clickForToast(a, R.id.tv_getcode));
		type(a, R.id.et_phone, phone);
		assertEquals("验证码已发送", clickForToast(a, R.id.tv_getcode));
		// smsCode reads the code issued for that number, so the reset goes through the real check.
		type(a, R.id.et_code, smsCode(phone));
		type(a, R.id.et_pwd, "new456");
		type(a, R.id.et_confirmPwd, "new456");
		assertEquals("密码重置成功", clickForToast(a, R.id.tv_finish));
		assertTrue(a.isFinishing());
		// Logging in with the new password and finding the same phone2 proves the reset was
		// stored.
		login(phone, "new456");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
	}

	@Test
	public void retrieveChecksItsFieldsAndTheServerRefusesABadCode() {
		RetriPwdActivity a = Robolectric.buildActivity(RetriPwdActivity.class).setup().get();
		// The finish button validates locally in field order: phone, code, new password,
		// confirmation, match, then password strength ("abcdef" is refused as too easy). Only
		// after all of these pass is the server asked.
		assertEquals("请输入手机号码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_phone, "13900000002");
		assertEquals("请输入验证码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_code, "000000");
		assertEquals("请输入新密码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abc123");
		assertEquals("请输入确认密码", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_confirmPwd, "abc124");
		assertEquals("两次输入的密码不一致", clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abcdef");
		type(a, R.id.et_confirmPwd, "abcdef");
		assertEquals(a.getString(R.string.password_so_easy), clickForToast(a, R.id.tv_finish));
		type(a, R.id.et_pwd, "abc123");
		type(a, R.id.et_confirmPwd, "abc123");
		// The server rejects "000000". The button stays enabled and the screen stays open, so the
		// user can retry.
		assertEquals("验证码错误或已过期", clickForToast(a, R.id.tv_finish));
		assertTrue(a.findViewById(R.id.tv_finish).isEnabled());
		assertFalse(a.isFinishing());
	}

	@Test
	public void loginOfAUserWhoMustChangeThePasswordForcesTheChange() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.accountEdt, "13800000001");
		type(login, R.id.pwdEdt, "654321");
		login.findViewById(R.id.login_btn).performClick();
		// This account must change its password, so login finishes and opens RetriPwdActivity
		// instead of the main screen.
		await(login::isFinishing);
		RetriPwdActivity a = next(login, RetriPwdActivity.class);
		EditText phone = a.findViewById(R.id.et_phone);
		assertEquals("13800000001", phone.getText().toString());
		// The phone field is filled with the account and locked, the hint is shown and the back
		// button is hidden, so the change cannot be skipped.
		assertFalse(phone.isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_hint).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.back).getVisibility());
		// The back key only shows the exit_show toast and does not finish the screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exit_show), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals("验证码已发送", clickForToast(a, R.id.tv_getcode));
		// After a code is sent, the get-code label counts down and ends with "秒".
		await(() -> text(a, R.id.tv_getcode).endsWith("秒"));
		type(a, R.id.et_code, smsCode("13800000001"));
		type(a, R.id.et_pwd, "lisi2024");
		type(a, R.id.et_confirmPwd, "lisi2024");
		assertEquals("密码重置成功", clickForToast(a, R.id.tv_finish));
		assertTrue(a.isFinishing());
		next(a, LoginActivity.class);
		// A successful forced reset logs the user out, clears the cached user and sets
		// receive_push in the PushService preferences.
		assertFalse(MyApp.getInstance().getLoginStatus());
		assertNull(CacheHelper.getInstance().getUser());
		assertTrue(a.getSharedPreferences("PushService", 0).getBoolean("receive_push", false));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Only the password is typed, so the login screen must already hold the account from the
		// earlier attempt.
		type(again, R.id.pwdEdt, "lisi2024");
		again.findViewById(R.id.login_btn).performClick();
		await(again::isFinishing);
		next(again, MainActivity.class);
	}

	@Test
	public void changePasswordKnowingTheOldOne() {
		String phone = register();
		login(phone, "abc123");
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.modify_password).performClick();
		ModifyPwdActivity one = next(settings, ModifyPwdActivity.class);
		assertEquals("请输入原始密码", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_password, "abc124");
		assertEquals("原密码错误", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_password, "abc123");
		// The old password is checked by the server before the second step opens.
		assertEquals("原密码正确", clickForToast(one, R.id.tv_nextStep));
		ModifyPwdTwiceActivity two = next(one, ModifyPwdTwiceActivity.class);
		type(two, R.id.et_firstPd, "abc123");
		type(two, R.id.et_secondPd, "abc12");
		assertEquals("两次输入的密码不一致", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_secondPd, "abc123");
		// The new password is compared with the original one before the strength check, so
		// "abc123" gets the "same as original" message.
		assertEquals("与原始密码相同，请输入不一样的密码", clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_firstPd, "654321");
		type(two, R.id.et_secondPd, "654321");
		assertEquals(two.getString(R.string.password_so_easy), clickForToast(two, R.id.tv_confirmPd_submit));
		type(two, R.id.et_firstPd, "new789");
		type(two, R.id.et_secondPd, "new789");
		two.findViewById(R.id.tv_confirmPd_submit).performClick();
		await(two::isFinishing);
		// A successful change finishes every screen in the chain, including settings.
		assertTrue(one.isFinishing() && settings.isFinishing());
		ModifyPwdFinishActivity done = next(two, ModifyPwdFinishActivity.class);
		done.findViewById(R.id.loginRightNow).performClick();
		assertTrue(done.isFinishing());
		next(done, LoginActivity.class);
		assertFalse(MyApp.getInstance().getLoginStatus());
		// The stored password becomes an empty string, so the app cannot silently log in with the
		// old one.
		assertEquals("", MyApp.sp.getString("password", null));
		login(phone, "new789");
		assertEquals(phone, CacheHelper.getInstance().getUser().phone2);
	}
	@Test
	public void changeTheBoundPhoneInTwoSmsSteps() {
		String phone = register();
		login(phone, "abc123");
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.modifyPhone).performClick();
		ModifyPhoneFirstActivity one = next(settings, ModifyPhoneFirstActivity.class);
		assertEquals("请输入电话号码", clickForToast(one, R.id.tv_getcode));
		type(one, R.id.et_oriPhone, "1881234");
		assertEquals("手机号码无效", clickForToast(one, R.id.tv_getcode));
		assertEquals("请输入验证码", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_oriPhone, "13900000002");
		// A valid number that is not the account's own is refused before any SMS is sent.
		assertEquals("原手机号码不正确", clickForToast(one, R.id.tv_getcode));
		type(one, R.id.et_oriPhone, phone);
		MyApp.client = null; // 会话失效: 静默重新登录后重发
		assertEquals("验证码已发送", clickForToast(one, R.id.tv_getcode));
		await(() -> text(one, R.id.tv_getcode).endsWith("秒"));
		type(one, R.id.et_getCode, "000000");
		// A wrong code is refused by the server and the screen stays open, so the correct code can
		// be entered next.
		assertEquals("验证码错误或已过期", clickForToast(one, R.id.tv_nextStep));
		type(one, R.id.et_getCode, smsCode(phone));
		assertEquals("验证成功", clickForToast(one, R.id.tv_nextStep));
		assertTrue(one.isFinishing());
		ModifyPhoneSecondActivity two = next(one, ModifyPhoneSecondActivity.class);
		type(two, R.id.et_newPhone, "13800000000");
		// A number already bound to another account cannot receive a code.
		assertEquals("该手机号已被使用", clickForToast(two, R.id.tv_getcode));
		// newPhone builds a fresh number with the 166 prefix, so the second step can bind a number
		// no account uses yet.
		String fresh = newPhone("166");
		type(two, R.id.et_newPhone, fresh);
		assertEquals("验证码已发送", clickForToast(two, R.id.tv_getcode));
		type(two, R.id.et_getCode, smsCode(fresh));
		assertEquals("手机号码修改成功", clickForToast(two, R.id.tv_nextStep));
		assertTrue(two.isFinishing());
		ModifyPhoneFinishActivity done = next(two, ModifyPhoneFinishActivity.class);
		done.findViewById(R.id.btn_confirm).performClick();
		assertTrue(done.isFinishing());
		// The password is unchanged; only the login number moved to the new phone.
		login(fresh, "abc123");
		assertEquals(fresh, CacheHelper.getInstance().getUser().phone2);
	}

	@Test
	public void viewAndEditPersonalInformation() {
		login(register(), "abc123");
		UserInfoActivity a = openUserInfo();
		EditText name = a.findViewById(R.id.et_name);
		assertEquals("测试", name.getText().toString());
		assertEquals("440101199001011234", ((EditText) a.findViewById(R.id.et_idNumber)).getText().toString());
		// A freshly registered account shows the name "测试" and the ID number it registered with,
		// and is not yet verified.
		assertEquals("未认证", text(a, R.id.tv_shiMingRenZ));
		TextView modify = a.findViewById(R.id.tv_modify);
		// The modify button toggles into edit mode, relabels itself "完成" and enables the fields.
		modify.performClick();
		assertEquals("完成", modify.getText().toString());
		assertTrue(name.isEnabled());
		type(a, R.id.et_name, "");
		// Saving validates name, ID number, phone and email in that order, so each bad value is
		// fixed before the next check can be seen.
		assertEquals("姓名不能为空", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_name, "新名字");
		type(a, R.id.et_idNumber, "44010119");
		assertEquals("请输入有效的身份证号", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_idNumber, "44010319880707111x");
		type(a, R.id.et_phone, "12000000000");
		assertEquals("请输入有效的电话号码", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_phone, "13312345678");
		type(a, R.id.et_email, "new@mail");
		assertEquals("请输入有效的邮箱", clickForToast(a, R.id.tv_modify));
		type(a, R.id.et_email, "new@mail.com");
		// A successful save toggles back to "修改" and disables the fields again.
		assertEquals("修改信息成功", clickForToast(a, R.id.tv_modify));
		assertEquals("修改", modify.getText().toString());
		assertFalse(name.isEnabled());
		User u = CacheHelper.getInstance().getUser();
		// Logging in again reloads the user from the server, proving the edit was saved. The
		// lower-case "x" of the ID number comes back as "X".
		login(u.phone2, "abc123");
		u = CacheHelper.getInstance().getUser();
		assertEquals("新名字", u.realname);
		assertEquals("44010319880707111X", u.idCard);
		assertEquals("13312345678", u.phone);
		assertEquals("new@mail.com", u.email);

		login("13800000000", "123456");
		a = openUserInfo();
		assertEquals("已认证", text(a, R.id.tv_shiMingRenZ));
		// A verified account shows "已认证" and hides the modify button, so its data cannot be edited
		// here.
		assertEquals(View.GONE, a.findViewById(R.id.tv_modify).getVisibility());

		// 个人中心还没取到资料时打开 (没有 user): 能修改, 每一项都要校验
		a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// Without a "user" extra the form starts empty but can still be edited, and the ID number
		// check still runs.
		a.findViewById(R.id.tv_modify).performClick();
		type(a, R.id.et_name, "新名字");
		type(a, R.id.et_idNumber, "44010119");
		assertEquals("请输入有效的身份证号", clickForToast(a, R.id.tv_modify));
	}

	/**
	 * NATIVE graphics mode gives Bitmaps real pixel data, which the final getPixel check needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void changeTheAvatarFromGalleryOrCameraThroughTheCrop() throws Exception {
		login(register(), "abc123");
		UserInfoActivity a = openUserInfo();
		ShadowActivity sa = shadowOf(a);
		// Each pass runs the whole chain once, first from the gallery and then from the camera:
		// choose a source, pick the image, crop, upload.
		for (int source : new int[] {R.id.tv_gallery, R.id.tv_camera}) {
			a.findViewById(R.id.layout_changeLogo).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			d.findViewById(source).performClick();
			// Choosing a source dismisses the dialog before the picker starts.
			assertFalse(d.isShowing());
			Intent pick = sa.getNextStartedActivityForResult().intent;
			Uri picked = Uri.parse("content://media/external/images/media/7");
			// The gallery returns the picked Uri in its result. The camera returns no data,
			// because its image is written to the EXTRA_OUTPUT Uri that the app passed.
			sa.receiveResult(pick, Activity.RESULT_OK, source == R.id.tv_gallery ? new Intent().setData(picked) : null);
			assertEquals(source == R.id.tv_gallery ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
			Intent crop = sa.getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			// The crop takes the gallery Uri, or for the camera the same EXTRA_OUTPUT Uri the
			// capture wrote to.
			assertEquals(source == R.id.tv_gallery ? picked : pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
			Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
			cropped.eraseColor(Color.RED);
			// Clearing the toasts lets the await below see only the upload's toast.
			ShadowToast.reset();
			sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
			await(() -> ShadowToast.getLatestToast() != null);
			assertEquals("修改头像成功", ShadowToast.getTextOfLatestToast());
			// The cropped Bitmap object itself is set on user_img, not a copy.
			assertSame(cropped, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.user_img)).getDrawable()).getBitmap());
		}
		// 在相机里取消: 不拿旧照片去裁剪
		clearStarted();
		a.findViewById(R.id.layout_changeLogo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled capture starts no crop, so the earlier camera file is never cropped again.
		assertNull(sa.getNextStartedActivityForResult());
		// After logging in again and reopening the screen, the avatar is loaded from the server. A
		// red pixel at (20, 20) shows that the uploaded image was stored.
		login(CacheHelper.getInstance().getUser().phone2, "abc123");
		ImageView shown = openUserInfo().findViewById(R.id.user_img);
		await(() -> shown.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(20, 20) == Color.RED);
	}
}
