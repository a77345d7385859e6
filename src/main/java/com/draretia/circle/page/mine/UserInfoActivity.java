/*
 * Shows the profile passed in the "user" extra, lets the user edit name, ID number, phone and
 * email, and uploads a new avatar. The modify button is a two-state toggle: its first press
 * unlocks the fields, and its second runs submitChange, which validates the input against the
 * loaded user and posts it. The fields lock again only when the response code is "1". For the
 * avatar, a camera result (code 2) or a gallery result (code 1) goes to startPhotoZoom, and the
 * crop result (code 3) is compressed to a file and sent by commit. Both uploads log in again
 * through DownloadUtils.secretLogin on code "-1" and then retry themselves.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.User;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.util.AllCapTransformationMethod;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.util.SDCardUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 用户信息页面
 */
public class UserInfoActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.tv_modify)
	private TextView tv_modify;
	@ViewInject(R.id.et_name)
	private EditText et_name;
	@ViewInject(R.id.et_idNumber)
	private EditText et_idNumber;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.et_email)
	private EditText et_email;
	@ViewInject(R.id.user_img)
	private ImageView user_img;
	@ViewInject(R.id.tv_shiMingRenZ)
	private TextView tv_shiMingRenZ;

	/**
	 * Baseline for validation: ID, phone and email are format-checked only when they differ from
	 * these values. The object is not updated after a successful submit, so later edits are still
	 * compared with what the page opened with.
	 */
	private User user;
	/**
	 * A new dialog is built on every avatar tap, and the camera and gallery cases dismiss
	 * whichever one was shown last.
	 */
	private AlertDialog dialog;// 用于显示”相机和图库的dialog“
	/**
	 * The cropped avatar. It is kept after a successful upload because user_img then draws it, and
	 * clearBm recycles it on any failed upload.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = (User) getIntent().getSerializableExtra("user");

		setContentView(R.layout.activity_user_info);
		ViewUtils.inject(this);
		// initView runs before the null fallback below, so when there is no extra it fills nothing
		// and the fields start empty.
		initView();
		// Without the extra nothing counts as unchanged, so submitChange checks every field.
		if (user == null)
			user = new User();

		// A transformation method changes only how the text is drawn, not the Editable, so the
		// stored ID keeps its typed case and submitChange upper-cases it before sending.
		et_idNumber.setTransformationMethod(new AllCapTransformationMethod());
		// 最大输入长度设置为19位
		et_idNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });

		et_idNumber.addTextChangedListener(new TextWatcher() {

			private int editStart;
			private int editEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = et_idNumber.getSelectionStart();
				editEnd = et_idNumber.getSelectionEnd();
				// 18位为中国身份证的位数
				if (et_idNumber.getText().length() > 18) {
					CommonUtils.showToast(activity, "限18位以内");
					// Removes the character just before the cursor, which is the one just typed.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					// setText runs this watcher again, but the text is then back within 18
					// characters, so this branch is not taken a second time.
					et_idNumber.setText(s);
					et_idNumber.setSelection(tempSelection);
				}
			}
		});

	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		if (user != null) {
			((TextView) findViewById(R.id.tv_username))
					.setText(user.merchant_name);
			et_name.setText(user.realname);
			et_phone.setText(user.phone);
			et_idNumber.setText(user.idCard);
			if (user.email.equals("null")) {
				et_email.setText("");
			} else {
				et_email.setText(user.email);
			}
			// Value 2 hides the modify button, so a certified user cannot unlock the fields from
			// this page.
			if (user.certification == 2) {
				// 未修改0，认证中1，已认证2)
				tv_modify.setVisibility(View.GONE);
				tv_shiMingRenZ.setText("已认证");
			} else {
				tv_modify.setVisibility(View.VISIBLE);
				tv_shiMingRenZ.setText("未认证");
			}

			if (!TextUtils.isEmpty(user.logo)) {
				ImageLoader.getInstance().displayImage(user.logo, user_img,
						ImageLoaderUtils.forLogoImg());
			}
		}
	}

	@OnClick({ R.id.back, R.id.et_phone, R.id.et_email, R.id.tv_modify,
			R.id.et_name, R.id.et_idNumber, R.id.layout_changeLogo })
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.et_phone:
			et_phone.setSelection(et_phone.getText().length());
			break;
		case R.id.et_email:
			et_email.setSelection(et_email.getText().length());
			break;
		case R.id.tv_modify:
			// The button's own text holds the edit state: "修改" unlocks the fields, "完成" submits,
			// and any other text does nothing. It goes back to "修改" only in the submit success
			// branch.
			String text = tv_modify.getText().toString();
			if ("修改".equals(text)) {
				tv_modify.setText("完成");

				et_name.setTextColor(Color.parseColor("#000000"));
				et_idNumber.setTextColor(Color.parseColor("#000000"));
				et_phone.setTextColor(Color.parseColor("#000000"));
				et_email.setTextColor(Color.parseColor("#000000"));

				et_name.setEnabled(true);
				et_idNumber.setEnabled(true);
				et_phone.setEnabled(true);
				et_email.setEnabled(true);

				et_name.setSelection(et_name.getText().length());
				et_idNumber.setSelection(et_idNumber.getText().length());
			} else if ("完成".equals(text)) {
				submitChange();
			}
			break;
		case R.id.et_name:
			et_name.setSelection(et_name.getText().length());
			break;
		case R.id.et_idNumber:
			et_idNumber.setSelection(et_idNumber.getText().length());
			break;

		case R.id.layout_changeLogo:
			// The activity itself listens to the dialog's camera and gallery entries, so their
			// clicks come back into this same switch.
			View view = View.inflate(this, R.layout.custom_dialog, null);
			dialog = new AlertDialog.Builder(this,
					AlertDialog.THEME_HOLO_LIGHT).create();
			view.findViewById(R.id.tv_camera).setOnClickListener(this);
			view.findViewById(R.id.tv_gallery).setOnClickListener(this);
			dialog.setView(view);
			dialog.show();
			break;
		/* 拍照 */
		case R.id.tv_camera:
			dialog.dismiss();// 移除
			// The camera writes the full photo to head.jpg at the external storage root, and
			// onActivityResult case 2 rebuilds the same path to crop it.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), "/head.jpg")));
			// Request codes shared with onActivityResult: 1 is gallery, 2 is camera, 3 is crop.
			startActivityForResult(intent, 2);
			break;
		/* 选择图片 ***/
		case R.id.tv_gallery:
			dialog.dismiss();// 移除
			// 打开相册
			Intent picture = new Intent(Intent.ACTION_PICK, null);
			// 指定获取的是什么类型的数据
			picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(picture, 1);
			break;
		}
	}

	/**
	 * 提交用户信息改变
	 */
	private void submitChange() {
		RequestParams params = new RequestParams();
		String phone = et_phone.getText().toString();
		String id = et_idNumber.getText().toString();
		String realname = et_name.getText().toString();
		String email = et_email.getText().toString();

		// Checks run in order and stop at the first failure with a toast. Nothing is sent unless
		// all of them pass.
		if (TextUtils.isEmpty(realname)) {
			CommonUtils.showToast(this, "姓名不能为空");
		} else if (TextUtils.isEmpty(id)) {
			CommonUtils.showToast(this, "身份证号不能为空");
		} else if (!id.equals(user.idCard)
				&& !id.matches("(^\\d{17}(\\d|X|x)$)|(^\\d{15}$)")) {
			// Reached only for a changed ID that is neither 17 digits plus a digit or X/x nor
			// exactly 15 digits. For example, "12345678901234567X" passes, and a 16-digit string
			// lands here.
			CommonUtils.showToast(this, "请输入有效的身份证号");
		} else if (TextUtils.isEmpty(phone)) {
			CommonUtils.showToast(this, "电话号码不能为空");
		} else if (!phone.equals(user.phone)
				&& !phone.matches("^[1][3-9][0-9]{9}$")) {
			// Reached for a changed phone that is not 11 digits starting with 1 and a second digit
			// from 3 to 9. For example, "13000000000" passes, and "12000000000" lands here.
			CommonUtils.showToast(this, "请输入有效的电话号码");
		} else if ((!email.equals(user.email) && !TextUtils.isEmpty(email))
				&& !email.matches("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$")) {
			// Only a changed, non-empty email is checked, so a cleared email is accepted and sent
			// as an empty value.
			CommonUtils.showToast(this, "请输入有效的邮箱");
		} else {
			params.addBodyParameter("phone", phone);
			// Upper-casing turns a trailing x into X, the form the display already shows.
			params.addBodyParameter("idCard", id.toUpperCase());
			params.addBodyParameter("realName", realname);
			params.addBodyParameter("email", email);

			String url = NetConstant.USER_INFO_UPDATE;

			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							CommonUtils.showToast(activity, "修改信息失败");
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							JSONObject jb;
							try {
								jb = new JSONObject(responseInfo.result);
								String respCode = jb.getString("respCode");
								String respMsg = jb.getString("respMsg");

								// Code "1" is the only success. The fields turn grey and disabled
								// again, so the next press of "修改" unlocks them.
								if ("1".equals(respCode)) {
									CommonUtils.showToast(activity, "修改信息成功");
									// 修改完之后显示的信息
									tv_modify.setText("修改");

									et_name.setTextColor(Color
											.parseColor("#8F9194"));
									et_idNumber.setTextColor(Color
											.parseColor("#8F9194"));
									et_phone.setTextColor(Color
											.parseColor("#8F9194"));
									et_email.setTextColor(Color
											.parseColor("#8F9194"));

									et_name.setEnabled(false);
									et_idNumber.setEnabled(false);
									et_phone.setEnabled(false);
									et_email.setEnabled(false);
								} else if("-1".equals(respCode)){
									// Code "-1" starts a re-login. On "success", submitChange runs
									// again, re-reading and re-validating the still-enabled
									// fields.
									DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess(){
										@Override
										public void secretSuccess(
												String loginStatus) {
											if("success".equals(loginStatus)){
												submitChange();
											}
										}
									});
								}else {
									CommonUtils.showToast(activity, respMsg);
								}
							} catch (Exception e) {
								CommonUtils.showToast(activity, "修改信息失败");
							}

						}

					});
		}
	}

	/**
	 * 监听请求返回ActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The gallery and crop cases check only for a null Intent. The camera case checks
		// resultCode instead, since its image comes from the file and not from the Intent.
		switch (requestCode) {
		case 1:
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case 2:// 相机
			// A cancelled camera wrote nothing, so there is no new photo to crop.
			if (resultCode != RESULT_OK)
				break;
			File temp = new File(
					Environment.getExternalStorageDirectory() + "/head.jpg");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		case 3:
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The crop was requested with return-data, so the 150x150 bitmap arrives under
					// "data" in the extras and is kept in the field for display after upload.
					bitmap = bundle.getParcelable("data");
					File file = new File(SDCardUtils.getSDCardPath()
							+ "headfile.png");
					// The bitmap is written to a file because commit sends a file part.
					Bimp.compressBmpToFile(bitmap, file);
					commit(file);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 需要处理结果的Intent，调用系统的图片裁剪功能
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 150x150 image, which comes back to
		// onActivityResult with code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// / 开启裁剪：打开的Intent所显示的View可裁剪
		intent.putExtra("crop", "true");
		// 裁剪区域的宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪后输出图片的尺寸大小
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// This makes the crop return its bitmap in the result extras, where case 3 reads it.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Uploads the file as the "logo" part to the same endpoint submitChange posts to. Success
	 * shows the kept bitmap, and code "-1" logs in again and calls commit with the same file.
	 * Other codes, network failure and unparsable replies all release the bitmap through clearBm.
	 */
	protected void commit(final File file) {

		String url = NetConstant.USER_INFO_UPDATE;
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("logo", file);

		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, "修改头像失败");
						clearBm();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject jb;
						try {
							jb = new JSONObject(responseInfo.result);
							String respCode = jb.getString("respCode");
							String respMsg = jb.getString("respMsg");
							if ("1".equals(respCode)) {
								CommonUtils.showToast(activity, "修改头像成功");
								// The bitmap is not recycled here, since the image view now draws
								// it.
								user_img.setImageBitmap(bitmap);
							} else if("-1".equals(respCode)){
								DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess(){
									@Override
									public void secretSuccess(
											String loginStatus) {
										if("success".equals(loginStatus)){
											commit(file);
										}
									}
								});
							} else {
								CommonUtils.showToast(activity, respMsg);
								clearBm();
							}
						} catch (Exception e) {
							CommonUtils.showToast(activity, "修改头像失败");
							clearBm();
						}

					}
				});

	}

	/**
	 * The isRecycled check and the null reset keep a second call from touching an already recycled
	 * bitmap. System.gc is only a request to the runtime.
	 */
	private void clearBm() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle(); // 回收图片所占的内存
			bitmap = null;
		}
		System.gc(); // 提醒系统及时回收
	}

}
