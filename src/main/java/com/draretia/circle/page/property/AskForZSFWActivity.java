/*
 * Runs a screen for submitting an application tagged with the type code ZSFW. The request carries
 * a phone number, up to 150 characters of text, a chosen type, mall and store, and at least one
 * attached photo. On creation two POST requests run at the same time: one fills the mall list,
 * where each mall carries its own stores, and one fills the type list. Each spinner's selected
 * index is kept in a field that upload reads later. Photo paths live in the static Bimp.drr list,
 * which the grid, the picker results and upload all share, and onDestroy clears it. Commit checks
 * the inputs in a fixed order and then posts the files and fields; a respCode of -1 triggers
 * secretLogin and then repeats the same request.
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

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.BaoXiuEntity;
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
import com.draretia.circle.util.GsonUtil;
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
 * 
 * @功能: 招商服务
 */
public class AskForZSFWActivity extends BaseActivity {
	@ViewInject(R.id.et_phone)
	private EditText et_phone; // 手机号码框
	@ViewInject(R.id.et_content)
	private EditText et_content; // 具体内容
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner; // 商家spinner
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner; // 商场
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn; // 提交
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	private CommonAdapter<BaoXiuEntity> commonAdapter;
	private List<BaoXiuEntity> commonlist;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;
	private GridAddAdapter adapter;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	private Dialog dialog;
	private File uploadPictureFile;
	/**
	 * Request codes: 0 for the camera, 2 for the gallery picker and 1 for the PhotoActivity
	 * preview; onActivityResult tells results apart by these distinct values.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * The camera writes each capture to this same external-storage path, overwriting the previous
	 * one; onActivityResult builds an upload thumbnail from it.
	 */
	private final String filePath = Environment.getExternalStorageDirectory() + "/cirlce.jpg";
	private File tempPictureFile = new File(filePath);

	private List<StoreDetail> storeTextlist;
	private CommonAdapter<StoreDetail> storeAdapter;
	private List<StoreMall> malllist;
	private CommonAdapter<StoreMall> mallAdapter;
	/**
	 * Set only by onItemSelected; each starts at 0, the first item, until a selection event
	 * arrives.
	 */
	private int codePosition, storePosition, mallPosition;
	private int editStart; // 光标开始位置
	private int editEnd; // 光标结束位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_for_layout);
		ViewUtils.inject(this);
		title.setText("招商服务");
		((TextView) findViewById(R.id.tv_type)).setText("招商类型：");
		User user = CacheHelper.getInstance().getUser();
		// Prefills the cached user's phone and moves the cursor to the end of it.
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}

		// The limit is 151, one above the 150 the watcher enforces, so that an overflow can still
		// reach afterTextChanged and show the toast.
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				151) });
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
				// Example: with 150 characters, typing one more gives 151; the character just
				// before the cursor (editStart-1 up to editEnd) is deleted, bringing the length
				// back to 150.
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd); // 删除多余输入的字（不会显示出来）
					int tempSelection = editStart;
					// setText fires the watcher again, but the length is now 150 or less, so the
					// second pass does nothing and no loop starts.
					et_content.setText(s);
					et_content.setSelection(tempSelection); // 恢复光标位置
				}
			}
		});
		// A modal upload dialog that the user cannot dismiss; every validation failure and both
		// network callbacks dismiss it.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Each adapter wraps its list instance directly; the lists are changed in place followed
		// by notifyDataSetChanged, so they must not be reassigned.
		malllist = new ArrayList<StoreMall>();
		mallAdapter = new CommonAdapter<StoreMall>(this, malllist,
				R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}
		};

		mall_spinner.setAdapter(mallAdapter);

		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(this, storeTextlist,
				R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}
		};

		store_spinner.setAdapter(storeAdapter);

		commonlist = new ArrayList<BaoXiuEntity>();
		commonAdapter = new CommonAdapter<BaoXiuEntity>(AskForZSFWActivity.this,
				commonlist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, BaoXiuEntity item) {
				helper.setText(R.id.text_item1, item.getName());
			}
		};
		spinner.setAdapter(commonAdapter);

		// The store and type loads are independent and may finish in either order.
		getStoreData();
		spinnerLayout.setVisibility(View.VISIBLE);
		getCommonXialaData(NetConstant.ZHAOSHANG_DATA);
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cell at index drr.size() is the add button. Example: with 2 photos,
				// positions 0 and 1 open the preview, and position 2 opens the picker unless the
				// count is already maxSize.
				if (position == Bimp.drr.size()) {
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择"
								+ Bimp.maxSize + "张");
					} else {
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
					// Request code 1 is handled in onActivityResult by refreshing the grid.
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	@OnClick({ R.id.commit_btn, R.id.back })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:
			// The dialog is shown and the button disabled before validation, so every branch that
			// stops the submit must undo both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		}
	}

	@OnItemSelected({ R.id.spinner, R.id.store_spinner, R.id.mall_spinner })
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.spinner:
			codePosition = position;
			break;
		case R.id.store_spinner:
			storePosition = position;
			break;
		// Choosing a mall replaces the store list with that mall's stores and repopulates the
		// store spinner.
		case R.id.mall_spinner:
			mallPosition = position;
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(position).getStores());
			storeAdapter.notifyDataSetChanged();
			break;
		}
	}

	private void saveOrcommit() {
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		// Checks run in this order and the first failure wins. The phone must be 11 digits,
		// starting with 1 and then 3 to 9: 13812345678 passes and 12812345678 fails.
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
		} else if (!phone.matches("^[1][3-9][0-9]{9}$")) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "请输入有效的电话号码");
		} else if (TextUtils.isEmpty(content)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "内容不能为空！");
		} else if (malllist.size() == 0 || storeTextlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
		} else if (commonlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, checkNetwork);
		} else if (CommonUtils.containsEmoji(content)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "不支持表情！");
		}
		else if (Bimp.drr.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "附件不能为空！");
		} else {
			upload(content, phone);
		}
	}

	private void upload(String content, String phone) {
		// Each photo is sent as its own body part named file0, file1 and so on; all other fields
		// go as query string parameters.
		int count = Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < count; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr
					.get(i)));
		}
		// codePosition and storePosition index into the current type and store lists.
		BaoXiuEntity entity = commonlist.get(codePosition);
		String name = entity.getName();
		params.addQueryStringParameter("code", entity.getCode());
		params.addQueryStringParameter("name", name);
		params.addQueryStringParameter("typeCode", "ZSFW");
		StoreDetail store = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", store.getStoreId());
		params.addQueryStringParameter("storeNum", store.getStoreNum());
		params.addQueryStringParameter("storeName", store.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		//从所属商场中获取
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId()+"");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.UP_LOAD_APPLY_NEW, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// A failed request dismisses the dialog and re-enables the button so the
						// user can retry.
						if (dialog != null) {
							dialog.dismiss();
						}
						commit_btn.setEnabled(true);
						CommonUtils.showToast(activity, "网络错误，上传失败");

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						try {
							if (dialog != null) {
								dialog.dismiss();
							}
							JSONObject jsonObject = new JSONObject(arg0.result);
							String respCode = jsonObject.getString("respCode");
							String respMsg = jsonObject.getString("respMsg");
							// "1" closes the screen. With "-1", after a successful secretLogin,
							// upload reruns with the current field text; the dialog is already
							// closed, and the button stays disabled until that retry's callback.
							if ("1".equals(respCode)) {
								CommonUtils.showToast(activity, "提交成功");
								finish();
							} else if ("-1".equals(respCode)) {
								DownloadUtils.secretLogin(activity,
										new DownloadUtils.OnSecretSuccess() {
											@Override
											public void secretSuccess(
													String loginStatus) {
												if ("success"
														.equals(loginStatus)) {
													upload(et_content.getText()
															.toString(),
															et_phone.getText()
																	.toString());
												} else {
													commit_btn.setEnabled(true);
													CommonUtils.showToast(activity, "提交失败," + respMsg);
												}
											}
										});
							} else {
								commit_btn.setEnabled(true);
								CommonUtils.showToast(activity, "提交失败," + respMsg);
							}
						} catch (Exception e) {
							commit_btn.setEnabled(true);
							CommonUtils.showToast(activity, "网络错误，提交失败");
						}
					}
				});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	}; 

	/**
	 * 选择图片的dialog
	 */
	private void getPictureDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle("选择照片来源");
		alertBuilder.setItems(new String[] { "拍照", "相册中选" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera; any other choice opens the gallery picker.
						if (which == 0) {
							/*
							 * 启动相机拍照
							 */
							CameraUtils.openCamera(activity,
									tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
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
		// Cancelled results are ignored. Only a camera result adds a path to Bimp.drr, using the
		// thumbnail made from the capture file; the other two codes only refresh the grid.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:

				uploadPictureFile = CommonUtils.getThumbUploadPath(filePath,
						this);
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				break;
			case 1:
				loadingBitmap();
				break;
			case HEAD1_RESULT_FOR_GALLERY:
				loadingBitmap();
				break;
			}
		}
	}

	/**
	 * Both branches post the same refresh. If Bimp.max differs from the photo count, it is first
	 * raised by one; for example, max 2 with 3 photos becomes 3.
	 */
	public void loadingBitmap() {
		if (Bimp.max == Bimp.drr.size()) {
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		} else {
			Bimp.max++;
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared static picture state so later screens start empty, then queues a grid
		// refresh.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		// Deletes only the thumbnail of the latest camera capture, because uploadPictureFile is
		// reassigned on each capture.
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}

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
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// Parses the response into ResponseList items of type StoreMall, and
							// branches on respCode.
							ResponseList<StoreMall> result = ResponseList
									.fromJson(responseInfo.result,
											StoreMall.class);
							String respCode = result.getRespCode();
							// The malls are appended, and the store list is filled only through
							// mall_spinner's selection callback. Codes other than "1" and "-1" are
							// ignored silently.
							if ("1".equals(respCode)) {
								List<StoreMall> list = result.getDataResult();
								malllist.addAll(list);
								mallAdapter.notifyDataSetChanged();
							} else if ("-1".equals(respCode)) {
								DownloadUtils.secretLogin(activity,
										new DownloadUtils.OnSecretSuccess() {
											@Override
											public void secretSuccess(
													String loginStatus) {
												if ("success"
														.equals(loginStatus)) {
													// Re-fetches after a successful login; the first
													// response was -1 and added nothing, so this does
													// not duplicate malls.
													getStoreData();
												} else {
													// The same network message covers a failed login, a
													// request failure and a parse error.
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

	/**
	 * 获得普通下拉数据
	 * 
	 */
	private void getCommonXialaData(String url) {
		// A failure is ignored here and leaves commonlist empty, which saveOrcommit then blocks
		// with the network message.
		HttpUtils httpUtils = XutilsHttpClient.getInstance(AskForZSFWActivity.this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String json;
							JSONObject object = new JSONObject(
									responseInfo.result);
							// Only the dataResult array is read; respCode is not checked, and a
							// missing array lands in the catch.
							json = object.getJSONArray("dataResult")
									.toString();
							List<BaoXiuEntity> list = GsonUtil
									.jsonToList(
											json,
											new TypeToken<List<BaoXiuEntity>>() {
											}.getType());
							commonlist.addAll(list);
							commonAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}
