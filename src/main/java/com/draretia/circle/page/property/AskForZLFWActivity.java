/*
 * Runs the lease service request screen. It loads malls with their stores, and the lease types,
 * from the server into three spinners, and it keeps the selected positions in fields until submit
 * reads them. Pictures are kept in the shared Bimp state and shown in a grid that a handler
 * message refreshes. On submit the form is checked in order, then the images and form values are
 * posted in one request. A "-1" response code from any request starts secretLogin, and a
 * successful login repeats the same request.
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
 * 租赁服务
 * 
 */
public class AskForZLFWActivity extends BaseActivity {

	/**
	 * Non-cancellable progress dialog, built once in onCreate and reused by each submit. Every
	 * validation failure and every upload callback dismisses it.
	 */
	private Dialog dialog;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;// 提交
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;

	/**
	 * Each adapter wraps the list field below it by reference, so the code changes those lists in
	 * place and then calls notifyDataSetChanged instead of replacing them.
	 */
	private CommonAdapter<BaoXiuEntity> commonAdapter;// 共用适配器：租赁类型
	private CommonAdapter<StoreMall> mallAdapter;// 商场适配器
	private CommonAdapter<StoreDetail> storeAdapter;// 门店适配器

	private List<BaoXiuEntity> commonlist;// 共用
	private List<StoreMall> malllist;// 商场
	private List<StoreDetail> storeTextlist;// 门店

	/**
	 * Set by onItemSelected and read in upload to index commonlist, malllist and storeTextlist;
	 * they start at 0, the first entry.
	 */
	private int codePosition;// 共用下拉框选中的条目位置
	private int mallPosition;
	private int storePosition;

	private GridAddAdapter adapter;
	/**
	 * Request codes checked in onActivityResult, where 1 is also used for the PhotoActivity
	 * preview. Because they are case labels in one switch, the three values must stay different.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * Fixed path the camera writes to, so each shot overwrites the last. The upload file derived
	 * from it, not this file, is what goes into Bimp.drr.
	 */
	private final String filePath = Environment.getExternalStorageDirectory() + "/cirlce.jpg";
	private File tempPictureFile = new File(filePath);// 拍照来源
	private File uploadPictureFile;

	/**
	 * Cursor bounds taken in afterTextChanged so the character that went past the limit can be cut
	 * out.
	 */
	private int editStart;
	private int editEnd;

	/**
	 * A message with what 1 refreshes the picture grid on the main thread; loadingBitmap is what
	 * sends it.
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

	//获取商场和门店的数据
	private void getStoreData() {
		// POST with no parameters. Code "1" appends the returned malls to malllist. Code "-1" logs
		// in again and, on "success", calls this method again. Any other code changes nothing,
		// while failures and parse errors show the checkNetwork toast.
		String url = NetConstant.GET_STORE_MALL;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				CommonUtils.showToast(activity, checkNetwork);

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					ResponseList<StoreMall> result = ResponseList.fromJson(responseInfo.result, StoreMall.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<StoreMall> list = result.getDataResult();
						malllist.addAll(list);
						mallAdapter.notifyDataSetChanged();
					} else if ("-1".equals(respCode)) {// secret失效
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {// 获取到secret，重新加载数据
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

	/**
	 * One handler for all three spinners, chosen by view id. Picking mall 2, for example, fills
	 * the store spinner from malllist.get(2).getStores().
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
			//点击商场，门店spinner显示该商场下面所对应的门店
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
		// The layout is shared, so the title and type label are set here for the lease screen.
		title.setText("租赁服务");
		((TextView) findViewById(R.id.tv_type)).setText("租赁类型：");
		// Fills in the cached user's phone if there is one, with the cursor placed at the end.
		User user = CacheHelper.getInstance().getUser();
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}
		
		// The filter allows 151 characters so the watcher below can detect overflow. With 150
		// characters, typing one more gives 151 > 150: a toast shows, and the range from
		// editStart-1 to editEnd (the new character) is deleted. setText fires the watcher again,
		// but the length is now 150, so it stops there.
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });
		//限制只能输入150个字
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
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});
		
		// Built once here; click shows it and saveOrcommit or the upload callbacks dismiss it.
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

		// Both loads run asynchronously. A submit made before they return fails the empty-list
		// checks in saveOrcommit.
		getStoreData();//获取商场和门店

		// 租赁类型数据
		spinnerLayout.setVisibility(View.VISIBLE);
		getCommonXialaData(NetConstant.ZULIN_DATA);

		// A position equal to the number of chosen pictures counts as the add cell. It warns once
		// Bimp.maxSize is reached and otherwise opens the source dialog. Any other position opens
		// PhotoActivity for that index with request code 1.
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position == Bimp.drr.size()) {
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
					} else {
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivityForResult(intent, 1);
				}

			}
		});
	}

	@OnClick({ R.id.back, R.id.commit_btn })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:
			// The dialog shows and the button is disabled before validation, to block repeated
			// submits; each early return in saveOrcommit undoes both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		}
	}

	// 提交服务申请
	private void saveOrcommit() {

		// Checks run in this order and the first failure stops the submit: phone empty, phone
		// format, content empty, no mall or store, no lease types, emoji in content, no picture.
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
			return;
		}
		// Accepts exactly 11 digits: a 1, then one of 3 to 9, then nine more. For example,
		// 13812345678 passes and 12812345678 fails.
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
		// Both lists come from getStoreData, so they are empty when the user has no store or the
		// load has not finished.
		if (malllist.size() == 0 || storeTextlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
			return;
		}
		// The types come only from getCommonXialaData, so an empty list is reported as a network
		// problem.
		if (commonlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, checkNetwork);
			return;
		}
		// 判断是否包含表情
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
	 * Each picture goes in the body as file0, file1 and so on; for three pictures that is file0 to
	 * file2. Everything else is sent as a query parameter.
	 */
	private void upload(String content, String phone) {
		int size = Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < size; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
		}
		
		// codePosition, storePosition and mallPosition index lists that may have changed since
		// selection, so they rely on the spinners keeping them in range.
		BaoXiuEntity entity = commonlist.get(codePosition);
		String name = entity.getName();
		String code = entity.getCode();
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("name", name);
		// typeCode is set only for three codes. HTDQ maps to HTDQZZ, HTXY and ZMGH pass through
		// unchanged, and any other code sends no typeCode.
		if ("HTXY".equals(code)) {
			params.addQueryStringParameter("typeCode", "HTXY");
		} else if ("HTDQ".equals(code)) {
			params.addQueryStringParameter("typeCode", "HTDQZZ");
		} else if ("ZMGH".equals(code)) {
			params.addQueryStringParameter("typeCode", "ZMGH");
		}
		StoreDetail store = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", store.getStoreId());
		params.addQueryStringParameter("storeNum", store.getStoreNum());
		params.addQueryStringParameter("storeName", store.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		params.addQueryStringParameter("areaId", String.valueOf(malllist.get(mallPosition).getAreaId()));
		String url = NetConstant.UP_LOAD_APPLY_NEW;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (dialog != null) {
					dialog.dismiss();
				}
				commit_btn.setEnabled(true);
				CommonUtils.showToast(activity, "网络错误，提交失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog closes before parsing, so a JSON error also lands in the catch. Code
				// "1" finishes the screen.
				try {
					if (dialog != null) {
						dialog.dismiss();
					}
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					String respMsg = jb.getString("respMsg");
					if ("1".equals(respCode)) {
						CommonUtils.showToast(activity, "提交成功");
						finish();
					} else if ("-1".equals(respCode)) {// secret失效
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {// 获取到secret，重新提交
									// The retry reads the current field values instead of the
									// earlier arguments. The button stays disabled until the
									// retried request finishes.
									upload(et_content.getText().toString(), et_phone.getText().toString());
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

	// 获取下拉列表数据
	private void getCommonXialaData(String url) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String json = jb.getJSONArray("dataResult").toString();
					List<BaoXiuEntity> list = GsonUtil.jsonToList(json, new TypeToken<List<BaoXiuEntity>>() {
					}.getType());
					commonlist.addAll(list);
					commonAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 选择图片来源
	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		// Choice 0 opens the camera into tempPictureFile with request code 0. The other choice
		// opens ChoosePicActivity, and this activity only refreshes the grid when it returns.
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
		// Only RESULT_OK results are handled, so a cancelled camera shot adds nothing to Bimp.drr.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
				// Only the camera branch adds a path here; returns from the preview and the
				// gallery just refresh the grid.
				uploadPictureFile = CommonUtils.getThumbUploadPath(filePath, AskForZLFWActivity.this);
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				break;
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
	 * 异步装载图片
	 */
	public void loadingBitmap() {
		// Raises Bimp.max by one unless it already equals Bimp.drr.size(), and sends the refresh
		// either way. For example, max 2 with three paths becomes 3.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Calls Bimp.clearBitmapDataAndTempFile and then loadingBitmap. The file check below runs
		// on uploadPictureFile, which each camera shot reassigns, so only the last shot's upload
		// file is deleted here.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}


}
