/*
 * An activity screen for applying for the promotion service, sent with typeCode "TGFW". The user
 * picks a mall and one of its stores, enters up to 150 characters of content and a phone number,
 * and attaches pictures. Creating the screen starts a fetch of the mall list, where each mall
 * carries its stores; choosing a mall refills the store spinner. Pictures live in the static list
 * Bimp.drr, which the grid adapter displays. Camera and gallery results return through
 * onActivityResult and refresh the grid through a handler message. Commit validates the input,
 * then posts the files and fields together, retrying once after a silent login when the server
 * answers "-1".
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.ResponseList;
import com.draretia.circle.entity.StoreDetail;
import com.draretia.circle.entity.StoreMall;
import com.draretia.circle.entity.User;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.GridAddAdapter;
import com.draretia.circle.library.takepicture.PhotoActivity;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.util.CameraUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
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
import com.lidroid.xutils.view.annotation.event.OnItemSelected;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 推广服务
 */
public class AskForTGFWActivity extends BaseActivity {
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	/**
	 * Shown when commit is tapped; every validation failure and every server response dismisses
	 * it.
	 */
	private Dialog dialog;// 上传动画
	/**用户拍照，上传不显示所以有两个对象,使用过后需要删除**/
	private File uploadPictureFile;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;

	/**
	 * The cursor selection captured in afterTextChanged; it marks the character to remove once the
	 * text passes 150.
	 */
	private int editStart;
	private int editEnd;

	private CommonAdapter<StoreDetail> storeAdapter;
	private CommonAdapter<StoreMall> mallAdapter;
	@ViewInject(R.id.gridview)
	private GridView gridview;

	private GridAddAdapter adapter;

	private List<StoreMall> malllist;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	private List<StoreDetail> storeTextlist;
	/**
	 * Index into storeTextlist, set by onItemSelected and read by upload to pick the store that is
	 * sent.
	 */
	private int storePosition;
	/**
	 * Index into malllist; upload reads the areaId from the mall at this index.
	 */
	private int mallPosition;// 商场选项position

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ask_for_layout);
		ViewUtils.inject(this);
		title.setText("推广服务");

		// When a cached user exists, the phone field is prefilled with phone2 and the cursor is
		// placed at its end.
		User user = CacheHelper.getInstance().getUser();
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}

		/**
		 * 编辑框设置数量监听 实现汉字只占用一个字符长度
		 */
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });
		// The length filter allows 151 characters, one more than the limit, so this watcher can
		// see the overflow. It shows a toast and deletes the character just before the cursor.
		// setText re-enters the watcher, but the text is back to 150 characters, so this branch is
		// skipped the second time.
		et_content.addTextChangedListener(new TextWatcher() {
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
				editStart = et_content.getSelectionStart();
				editEnd = et_content.getSelectionEnd();
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});

		/** 上传等待动画 */
		dialog = new Dialog(this, R.style.mydialog);
		// The dialog cannot be cancelled with the back key or an outside touch, so only the code
		// can close it.
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// 商场adapter
		malllist = new ArrayList<StoreMall>();
		// Mall rows show getAreaName(); the adapter reads malllist directly, so the list must be
		// changed in place and followed by notifyDataSetChanged.
		mallAdapter = new CommonAdapter<StoreMall>(this, malllist,
				R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}

		};
		mall_spinner.setAdapter(mallAdapter);
		// 店铺adapter
		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(this, storeTextlist,
				R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}

		};
		store_spinner.setAdapter(storeAdapter);
		// The request runs asynchronously, so both spinners stay empty until it succeeds.
		getStoreData();

		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		// The grid position equal to drr.size() is the cell just past the last picture. Tapping it
		// offers a picture source, or warns once maxSize pictures are chosen. Any other position
		// opens PhotoActivity with that index as "ID" and request code 1.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (arg2 == Bimp.drr.size()) {
					// 选择图片数量到达最大数量
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize
								+ "张");
					} else {
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", arg2);
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	/**
	 * Posts with no parameters. Code "1" appends the returned malls, and their stores, to the mall
	 * list. Code "-1" runs secretLogin and calls this method again when the login reports
	 * "success". Any other code leaves the lists unchanged. A parse exception shows the network
	 * toast.
	 */
	private void getStoreData() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.GET_STORE_MALL,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, checkNetwork);

					}

					@Override
					public void onSuccess(ResponseInfo<String> resultData) {
						try {
							ResponseList<StoreMall> result = ResponseList
									.fromJson(resultData.result, StoreMall.class);
							String respCode = result.getRespCode();
							if ("1".equals(respCode)) {
								List<StoreMall> list = result.getDataResult();
								malllist.addAll(list);
								mallAdapter.notifyDataSetChanged();
							} else if ("-1".equals(respCode)) {
								//重新登陆
								DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
									
									@Override
									public void secretSuccess(String loginStatus) {
										if ("success".equals(loginStatus)) {
											// 重新获取数据
											getStoreData();
										} else {
											CommonUtils.showToast(activity, checkNetwork);
										}
									}
								});
							}

						} catch (Exception e) {
							CommonUtils.showToast(activity, checkNetwork);
						}
					}
				});
	}

	@OnClick({ R.id.back, R.id.commit_btn })
	public void click(final View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:
			// The button is disabled and the dialog shown before validation, so repeated taps
			// cannot start a second submit. Each early return in saveOrcommit reverses both steps.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		default:
			break;
		}
	}

	/**
	 * Selecting a mall replaces the store list with that mall's stores. Selecting a store records
	 * only its position.
	 */
	@OnItemSelected({ R.id.store_spinner, R.id.mall_spinner })
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		int viewId = arg0.getId();
		switch (viewId) {
		case R.id.store_spinner:// 店铺
			storePosition = arg2;
			break;
		case R.id.mall_spinner:
			mallPosition = arg2;
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(arg2).getStores());
			storeAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in this order: empty phone, phone format, empty content, no mall or store, emoji,
	 * no pictures. The first check that fails stops the submit. For example, "12812345678" fails
	 * at its second digit, while "13812345678" passes on to the content check.
	 */
	private void saveOrcommit() {
		String content = et_content.getText().toString();// 输入的内容
		String phone = et_phone.getText().toString();
		// 校验电话号码
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
			return;
		}
		// Accepts only eleven digits that start with 13 to 19.
		if (!phone.matches("^[1][3-9][0-9]{9}$")) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "请输入有效的电话号码");
			return;
		}

		if (TextUtils.isEmpty(content)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "内容不能为空！");
			return;
		}
		// storeTextlist is empty when the mall data has not loaded or the chosen mall has no
		// stores.
		if (malllist.size() == 0 || storeTextlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
			return;
		}
		if (CommonUtils.containsEmoji(content)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "不支持表情！");
			return;
		}
		if (Bimp.drr.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "附件不能为空！");
			return;
		}
		upload(content, phone);
	}

	/**
	 * Each path in drr becomes a multipart file named by its index; three pictures are sent as
	 * file0, file1 and file2. The other fields travel as query-string parameters.
	 */
	private void upload(String content, String phone) {
		String picturePath = "";
		int size = Bimp.drr.size();

		RequestParams params = new RequestParams();
		for (int i = 0; i < size; i++) {
			picturePath = Bimp.drr.get(i);
			params.addBodyParameter("file" + i, Bimp.getImageFile(picturePath));
		}

		params.addQueryStringParameter("typeCode", "TGFW");
		// Both positions are read only at send time, so they reflect whatever the spinners last
		// reported.
		StoreDetail store = storeTextlist.get(storePosition);// 选中的店铺
		params.addQueryStringParameter("storeId", store.getStoreId());
		params.addQueryStringParameter("storeNum", store.getStoreNum());
		params.addQueryStringParameter("storeName", store.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		params.addQueryStringParameter("areaId", malllist.get(mallPosition)
				.getAreaId() + "");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.UP_LOAD_APPLY_NEW, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						if (dialog != null) {
							dialog.dismiss();
						}
						commit_btn.setEnabled(true);
						CommonUtils.showToast(activity, "网络错误，提交失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							if (dialog != null) {
								dialog.dismiss();
							}
							// The body must hold string keys respCode and respMsg. If either is
							// missing, getString throws, and the catch below shows the network
							// error.
							JSONObject jb = new JSONObject(response.result);
							String respCode = jb.getString("respCode");
							String respMsg = jb.getString("respMsg");
							if ("1".equals(respCode)) {
								CommonUtils.showToast(activity, "提交成功");
								// On success the button stays disabled, because the screen closes.
								finish();
							} else if ("-1".equals(respCode)) {
								// 重新登录
								DownloadUtils.secretLogin(activity,
										new DownloadUtils.OnSecretSuccess() {

											@Override
											public void secretSuccess(String loginStatus) {
												if ("success".equals(loginStatus)) {
													// The retry re-reads the current field values and
													// skips validation. The dialog was already dismissed
													// above, so the retry runs without it.
													upload(et_content.getText()
															.toString(),
															et_phone.getText()
																	.toString());// 重新上传数据
												} else {
													commit_btn.setEnabled(true);
													CommonUtils.showToast(activity, "提交失败," + respMsg);
												}
											}
										});
							} else {
								commit_btn.setEnabled(true);
								CommonUtils.showToast(activity, "提交失败,"
										+ respMsg);
							}
						} catch (Exception e) {
							commit_btn.setEnabled(true);
							CommonUtils.showToast(activity, "网络错误，提交失败");
						}

					}
				});
	}
	
	/**上传图片设置**/
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	/**
	 * Request codes: 0 for the camera and 2 for the gallery. Code 1 is used by the PhotoActivity
	 * preview, which onActivityResult handles as its own case.
	 */
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	private final String filePath = Environment.getExternalStorageDirectory()
			+ "/cirlce.jpg";
	/**
	 * Each camera shot is written to this one fixed file at the root of external storage, and the
	 * next shot overwrites it.
	 */
	private File tempPictureFile = new File(filePath);
	/**--------->获取图片**/
	private void getPictureDialog() {
		// Item 0 opens the camera, writing to tempPictureFile; any other item opens
		// ChoosePicActivity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 获取Builder实例
		builder.setTitle("选择照片来源");// 设置标题
		builder.setItems(new String[] { "拍照", "相册中选" },
				new DialogInterface.OnClickListener() {// 选项列表,注：每项的点击事件需要在onClick中实现。

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (which == 0) {
							CameraUtils.openCamera(activity, tempPictureFile,
									HEAD1_RESULT_FOR_CAMERA);
						} else {
							Intent intent = new Intent(activity,
									ChoosePicActivity.class);
							startActivityForResult(intent,
									HEAD1_RESULT_FOR_GALLERY);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; cancelled camera or gallery requests change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:// 拍照
				// The camera file is turned into a separate upload file whose path is added to
				// drr. The field keeps only the latest one, for deletion in onDestroy.
				uploadPictureFile = CommonUtils.getThumbUploadPath(filePath,
						this);
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				break;
			// For preview and gallery results this method only refreshes the grid and adds nothing
			// to Bimp.drr itself.
			case 1:
				loadingBitmap();
				break;
			case HEAD1_RESULT_FOR_GALLERY:// 相册选择
				loadingBitmap();
				break;
			}
		}
	}

	/**
	 * When Bimp.max differs from drr.size(), max is raised by one; for example, max 2 with three
	 * paths becomes 3. Both branches post message 1 so the grid redraws.
	 */
	public void loadingBitmap() {
		if (Bimp.max == Bimp.drr.size()) {
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		} else {
			Bimp.max += 1;
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bimp's data is static and outlives this screen, so it is cleared here before the next
		// screen uses it. After that the last camera upload file is removed from disk.
		Bimp.clearBitmapDataAndTempFile();// 释放图片的bitmap，清空文件夹
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}

}
