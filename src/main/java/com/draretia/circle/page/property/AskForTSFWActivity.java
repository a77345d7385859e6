/*
 * Complaint screen that loads complaint types and the user's malls with their stores into three
 * spinners, lets the user attach pictures, and posts it all in one multipart request. The
 * spinners' selections are kept as positions by onItemSelected, and choosing a mall refills the
 * store list. Attached picture paths live in the static list Bimp.drr, which the grid adapter
 * displays and onDestroy clears. A submit tap runs the checks in saveOrcommit before upload, and a
 * "-1" response code from the server leads to DownloadUtils.secretLogin and a retry of the same
 * request.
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
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * @Description 投诉服务
 */
public class AskForTSFWActivity extends BaseActivity {
	/**
	 * Request codes for startActivityForResult; the preview screen uses 1, so codes 0, 1 and 2
	 * stay distinct in onActivityResult.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * Fixed path for the full-size camera photo, so each capture overwrites the last;
	 * onActivityResult derives the uploaded thumbnail from it.
	 */
	private final String filePath = Environment.getExternalStorageDirectory() + "/cirlce.jpg";
	
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;

	private Dialog dialog;

	/**
	 * Selection bounds recorded in afterTextChanged and used to cut the character typed past the
	 * length limit.
	 */
	private int editStart;
	private int editEnd;

	private GridAddAdapter adapter;
	private File tempPictureFile = new File(filePath);
	private File uploadPictureFile;
	private List<BaoXiuEntity> commonlist;
	private List<StoreDetail> storeTextlist;
	private List<StoreMall> malllist;
	private CommonAdapter<BaoXiuEntity> commonAdapter;
	private CommonAdapter<StoreDetail> storeAdapter;
	private CommonAdapter<StoreMall> mallAdapter;

	/**
	 * Indexes into commonlist, storeTextlist and malllist that upload reads; they start at 0 and
	 * change only through onItemSelected.
	 */
	private int codePosition;
	private int storePosition;
	private int mallPosition;

	/**
	 * One listener for all three spinners, told apart by the id of the spinner that fired.
	 */
	@OnItemSelected({ R.id.spinner, R.id.store_spinner, R.id.mall_spinner })
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.spinner:
			codePosition = position;
			break;
		case R.id.store_spinner:
			storePosition = position;
			break;
		case R.id.mall_spinner:
			mallPosition = position;
			// The list is emptied and refilled in place because storeAdapter holds this same list
			// object, so notifyDataSetChanged shows the chosen mall's stores; storeTextlist is
			// filled only here.
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(position).getStores());
			storeAdapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_for_layout);
		ViewUtils.inject(this);
		title.setText("投诉服务");
		((TextView) findViewById(R.id.tv_type)).setText("投诉类型：");

		// Pre-fills the contact number from the cached user when one is present.
		User user = CacheHelper.getInstance().getUser();
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());// 将光标移至文字末尾
		}

		// The filter allows 151 characters, one over the 150 limit, so the watcher below can see
		// the overflow, show the toast and remove the extra character.
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });
		et_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				editStart = et_content.getSelectionStart();
				editEnd = et_content.getSelectionEnd();
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					// Removes the character just before the cursor, normally the one just typed;
					// for example, typing at the end of 150 characters gives a cursor at 151 and
					// deletes 150 to 151. The edit fires this watcher again, but the length is
					// then 150 and nothing more happens.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});

		// Blocking progress dialog shown while submitting; it cannot be cancelled, so every
		// failing path and both network callbacks dismiss it.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		malllist = new ArrayList<StoreMall>();
		mallAdapter = new CommonAdapter<StoreMall>(this, malllist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}
		};
		mall_spinner.setAdapter(mallAdapter);

		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(this, storeTextlist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}
		};
		store_spinner.setAdapter(storeAdapter);

		commonlist = new ArrayList<BaoXiuEntity>();
		commonAdapter = new CommonAdapter<BaoXiuEntity>(this, commonlist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, BaoXiuEntity item) {
				helper.setText(R.id.text_item1, item.getName());
			}
		};
		spinner.setAdapter(commonAdapter);
		// Both list requests are asynchronous, so the spinners stay empty until replies arrive;
		// saveOrcommit checks the list sizes for this reason.
		getStoreData();// 店铺获取

		spinnerLayout.setVisibility(View.VISIBLE);
		et_content.setHint("请输入投诉内容");
		getCommonXialaData(NetConstant.ADVISE_COMPLANIN_DATA);// 投诉类型获取

		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap at the position equal to the number of attached pictures is the cell after
				// the last picture; with 2 pictures, positions 0 and 1 open the preview and
				// position 2 adds, unless Bimp.maxSize pictures are already attached.
				if (position == Bimp.drr.size()) {
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
					} else {
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
					// Request code 1 matches the case in onActivityResult that only refreshes the
					// grid after the preview returns.
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	@OnClick({ R.id.back, R.id.commit_btn })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:
			// The dialog is shown and the button disabled before validation so repeated taps
			// cannot send twice; each rejecting branch in saveOrcommit restores both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		}
	}

	/**
	 * Checks run in a fixed order: phone present, phone format, content present, malls and stores
	 * loaded, complaint types loaded, no emoji, at least one picture. The first failure dismisses
	 * the dialog, re-enables the button and shows its own toast; upload runs only when all pass.
	 */
	private void saveOrcommit() {
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
		} else {
			// The number must be 11 digits, start with 1, and have 3 to 9 as its second
			// digit. For example, 13800000000 passes and 12800000000 fails.
			if (!phone.matches("^[1][3-9][0-9]{9}$")) {
				dialog.dismiss();
				commit_btn.setEnabled(true);
				CommonUtils.showToast(this, "请输入有效的电话号码");
			} else {
				if (TextUtils.isEmpty(content)) {
					dialog.dismiss();
					commit_btn.setEnabled(true);
					CommonUtils.showToast(this, "内容不能为空！");
				} else {
					// Either list is empty when the user has no stores or when the store request
					// failed or has not returned yet.
					if (malllist.size() == 0 || storeTextlist.size() == 0) {
						dialog.dismiss();
						commit_btn.setEnabled(true);
						CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
					} else if (commonlist.size() == 0) {
						dialog.dismiss();
						commit_btn.setEnabled(true);
						CommonUtils.showToast(this, checkNetwork);
					} else {
						if (CommonUtils.containsEmoji(content)) {
							dialog.dismiss();
							commit_btn.setEnabled(true);
							CommonUtils.showToast(this, "不支持表情！");
						} else {
							if (Bimp.drr.size() == 0) {
								dialog.dismiss();
								commit_btn.setEnabled(true);
								CommonUtils.showToast(this, "附件不能为空！");
							} else {
								upload(content, phone);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pictures are sent as body parts named file0, file1 and so on, in the order of Bimp.drr,
	 * while every text field travels as a query string parameter of the same POST.
	 */
	private void upload(String content, String phone) {
		int size = Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < size; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
		}
		BaoXiuEntity entity = commonlist.get(codePosition);
		String name = entity.getName();
		String code = entity.getCode();
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("name", name);
		// Only the code "LZJB" is passed through as typeCode; every other complaint type is sent
		// as "JYTS".
		if ("LZJB".equals(code)) {
			params.addQueryStringParameter("typeCode", "LZJB");
		} else {
			params.addQueryStringParameter("typeCode", "JYTS");
		}
		StoreDetail storeDetail = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", storeDetail.getStoreId());
		params.addQueryStringParameter("storeNum", storeDetail.getStoreNum());
		params.addQueryStringParameter("storeName", storeDetail.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId() + "");

		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.UP_LOAD_APPLY_NEW, params,
				new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
				if (dialog != null) {
					dialog.dismiss();
				}
				commit_btn.setEnabled(true);
				CommonUtils.showToast(activity, "网络错误，提交失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
					// The reply must hold respCode and respMsg; if either is missing or the body
					// is not JSON, getString or the constructor throws and the catch shows the
					// network error.
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					String respMsg = jb.getString("respMsg");
					if ("1".equals(respCode)) {
						CommonUtils.showToast(activity, "提交成功");
						finish();
					} else if ("-1".equals(respCode)) {
						// For "-1" a background login runs and, on success, upload is called again
						// with the fields' current text; the dialog was already dismissed, so the
						// retry runs without it.
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									upload(et_content.getText().toString(), et_phone.getText().toString());
								} else {
									commit_btn.setEnabled(true);
									CommonUtils.showToast(activity, "提交失败," + respMsg);
								}
							}
						});
					} else {
						// Any other response code re-enables the button so the user can try again.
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

	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		// Item 0 opens the camera writing to tempPictureFile; the other item opens the in-app
		// picture chooser.
		builder.setItems(new String[] { "拍照", "相册中选" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					CameraUtils.openCamera(activity, tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
				} else {
					Intent intent = new Intent(activity, ChoosePicActivity.class);
					startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled camera or chooser leaves the picture list as
		// it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
				// Only the camera case appends a path to Bimp.drr here, the path of a thumbnail
				// made from filePath; the preview and gallery cases just refresh the grid.
				uploadPictureFile = CommonUtils.getThumbUploadPath(filePath, this);
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				break;
			case 1:
				loadingBitmap();
				break;
			case HEAD1_RESULT_FOR_GALLERY:
				loadingBitmap();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Raises Bimp.max by one when it differs from the number of attached paths, then in both
	 * branches posts message 1 to refresh the grid; for example, with max 2 and three paths, max
	 * becomes 3.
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

	/**
	 * Refreshes the grid adapter when message 1 arrives, on the thread that created this handler.
	 */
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
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}

	/**
	 * Loads the complaint types from the reply's dataResult array and appends them to commonlist;
	 * a failed request is ignored, leaving the list empty so saveOrcommit blocks submission.
	 */
	private void getCommonXialaData(String url) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String json = jb.getJSONArray("dataResult").toString();
					Type type = new TypeToken<List<BaoXiuEntity>>() {
					}.getType();
					List<BaoXiuEntity> list = GsonUtil.jsonToList(json, type);
					commonlist.addAll(list);
					commonAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads the malls with their stores; on "1" they are appended to malllist, on "-1" a
	 * background login runs and the whole request is repeated, and any other code changes nothing.
	 */
	private void getStoreData() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.GET_STORE_MALL,
				new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String msg) {
				CommonUtils.showToast(activity, checkNetwork);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					ResponseList<StoreMall> result = ResponseList.fromJson(responseInfo.result, StoreMall.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<StoreMall> dataResult = result.getDataResult();
						// Only malls are added here; storeTextlist is filled later through
						// onItemSelected when a mall is selected.
						malllist.addAll(dataResult);
						mallAdapter.notifyDataSetChanged();
					} else if ("-1".equals(respCode)) {
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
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
}
