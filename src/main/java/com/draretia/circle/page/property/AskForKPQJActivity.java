/*
 * Collects and submits a leave request for a store, with a photo attachment, under the title
 * "开铺请假". onCreate binds three spinners (type, mall, store) to lists that two POST requests fill
 * later; picking a mall refills the store list. Photos go into the static Bimp.drr path list,
 * through the camera or the picker activity, and the grid is redrawn through a Handler. The commit
 * button shows a blocking dialog, runs the checks in saveOrcommit, then calls upload. Both store
 * loading and upload treat respCode "-1" by calling DownloadUtils.secretLogin and, on "success",
 * resending the same request.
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
 * 开铺请假
 *
 */
public class AskForKPQJActivity extends BaseActivity {

	/**
	 * ViewUtils.inject in onCreate fills these annotated fields, so they are null until that call.
	 */
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	/**
	 * Shared progress dialog: it is shown on commit and dismissed on every failed check and every
	 * response.
	 */
	private Dialog dialog;
	/**
	 * Cursor bounds recorded by the content watcher, used to trim the character that goes past the
	 * limit.
	 */
	private int editStart;
	private int editEnd;
	private GridAddAdapter adapter;
	/**
	 * Thumbnail made from the last camera shot; onDestroy deletes it.
	 */
	private File uploadPictureFile;
	/**
	 * Request codes for onActivityResult: 0 is the camera and 2 the picker, and 1 is used
	 * literally for the preview, so all three must stay distinct.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * Every camera shot is written to this one fixed path, so each new shot replaces the previous
	 * file before its thumbnail is derived.
	 */
	private final String filePath = Environment.getExternalStorageDirectory() + "/" + "cirlce.jpg";
	private File tempPictureFile = new File(filePath);
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	/**
	 * Type options loaded by getCommonXialaData; codePosition indexes into this list at upload
	 * time.
	 */
	private List<BaoXiuEntity> commonlist;
	private CommonAdapter<BaoXiuEntity> commonAdapter;
	/**
	 * upload sends typeCode CKP only when the chosen code equals CKPQJ; any other code, BKPQJ
	 * included, sends BKP.
	 */
	public static final String CKP_TYPE = "CKP";
	public static final String CKP_CODE = "CKPQJ";
	public static final String BKP_TYPE = "BKP";
	public static final String BKP_CODE = "BKPQJ";
	/**
	 * Set by onItemSelected and read as list indexes in upload; each stays 0 until a selection
	 * event fires.
	 */
	private int codePosition;
	private List<StoreDetail> storeTextlist;
	private CommonAdapter<StoreDetail> storeAdapter;
	private int storePosition;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	private int mallPosition;
	/**
	 * Each StoreMall carries its own stores; storeTextlist holds only the stores of the mall now
	 * selected.
	 */
	private List<StoreMall> malllist;
	private CommonAdapter<StoreMall> mallAdapter;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;

	/**
	 * 获取商铺
	 */
	private void getStoreData() {
		String url = NetConstant.GET_STORE_MALL;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// On respCode "1" the malls are appended to the list the adapter already
					// holds, and the adapter is told to redraw; the store list is filled by the
					// mall spinner's selection handler, not here.
					ResponseList<StoreMall> result = ResponseList.fromJson(responseInfo.result, StoreMall.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<StoreMall> list = result.getDataResult();
						malllist.addAll(list);
						mallAdapter.notifyDataSetChanged();
					} else if ("-1".equals(respCode)) {
						// For "-1", secretLogin is called and the whole request is resent on
						// "success"; any other respCode is ignored without a message.
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							
							@Override
							public void secretSuccess(String loginStatus) {
								if("success".equals(loginStatus)){
									getStoreData();
								} else {
									CommonUtils.showToast(activity, checkNetwork);
								}
							}
						});
					}
				} catch (Exception e) {
					// A parse failure shows the same network toast as a transport failure.
					CommonUtils.showToast(activity, checkNetwork);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				CommonUtils.showToast(activity, checkNetwork);
			}
		});
	}

	@OnItemSelected({R.id.spinner, R.id.store_spinner, R.id.mall_spinner})
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// One handler serves all three spinners and tells them apart by view id.
		switch (parent.getId()) {
		case R.id.spinner:
			codePosition = position;
			break;
		case R.id.store_spinner:
			storePosition = position;
			break;
		case R.id.mall_spinner:
			mallPosition = position;
			// Clear-then-add keeps the same list object that storeAdapter is bound to; for
			// example, picking mall 2 loads malllist.get(2).getStores() into the store spinner.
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
		title.setText("开铺请假");
		((TextView)findViewById(R.id.tv_type)).setText("开铺类型：");
		// 拿到用户信息
		User user = CacheHelper.getInstance().getUser();
		// With no cached user the phone field stays empty, and a commit then stops at the
		// empty-phone check.
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}
		// The filter allows 151 characters so the watcher can see the 151st, show the
		// 150-character toast, and delete from the character before the cursor start through the
		// selection end.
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
				// 获取游标当前位置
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

		// One non-cancelable dialog is built here and reused for every commit.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		// Each spinner adapter keeps a reference to its list, so the network callbacks must change
		// these lists in place, never replace them.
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
		// Both loads run at the same time; saveOrcommit later rejects a commit if either list is
		// still empty.
		getStoreData();
		spinnerLayout.setVisibility(View.VISIBLE);
		getCommonXialaData(NetConstant.KAIPU_DATA);

		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has one more cell than Bimp.drr; with 2 photos, positions 0 and 1 open
				// the preview and position 2 is the add cell, which is refused once Bimp.maxSize
				// photos are held.
				if (position == Bimp.drr.size()) {
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
					} else {
						getPictureDialog();
					}
				} else {
					// The preview gets the photo index as "ID"; when it returns OK with request
					// code 1, onActivityResult only redraws the grid.
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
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
			// The dialog and the disabled button are set before the checks, so every early return
			// in saveOrcommit has to undo both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure; each failure dismisses the
	 * dialog, re-enables the button and shows its own message.
	 */
	private void saveOrcommit() {
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
			return;
		}
		// Accepts 11 digits that start with 1 and then 3 to 9; 13800000000 passes and
		// 12800000000 fails.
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
		// upload indexes both lists by the spinner positions, so neither list may be empty.
		if(malllist.size()==0 || storeTextlist.size()==0){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
			return;
		}
		// An empty type list means the type request failed, so the generic network message is
		// shown.
		if (commonlist.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, checkNetwork);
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

	private void upload(String content, String phone) {
		// Each path in Bimp.drr becomes a multipart part named file0, file1 and so on in list
		// order; all other fields travel in the query string.
		int size = Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < size; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
		}

		// codePosition defaults to 0, so this reads the first type if no selection event has
		// fired.
		BaoXiuEntity entity = commonlist.get(codePosition);
		String name = entity.getName();
		String code = entity.getCode();
		params.addQueryStringParameter("code", code);
		params.addQueryStringParameter("name", name);
		if(CKP_CODE.equals(code)){
			params.addQueryStringParameter("typeCode", CKP_TYPE);
		}else{
			params.addQueryStringParameter("typeCode", BKP_TYPE);
		}
		
		StoreDetail store = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", store.getStoreId());
		params.addQueryStringParameter("storeNum", store.getStoreNum());
		params.addQueryStringParameter("storeName", store.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		// Appending an empty string turns the area id into the string the parameter takes.
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId() + "");
		
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.UP_LOAD_APPLY_NEW, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// The dialog closes on any response; the button is re-enabled only on
							// failure paths, because success closes the activity.
							if (dialog != null) {
								dialog.dismiss();
							}
							JSONObject jb = new JSONObject(responseInfo.result);
							String respCode = jb.getString("respCode");
							// respMsg is read before respCode is checked, so a reply missing
							// either key throws and ends in the catch, even on success.
							String respMsg = jb.getString("respMsg");
							if ("1".equals(respCode)) {
								CommonUtils.showToast(activity, "提交成功");
								AskForKPQJActivity.this.finish();
							} else if ("-1".equals(respCode)) {
								// The retry reads the current text fields instead of this method's
								// arguments, and it runs after the dialog has already been
								// dismissed.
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
								commit_btn.setEnabled(true);
								CommonUtils.showToast(activity, "提交失败," + respMsg);
							}
						} catch (Exception e) {
							commit_btn.setEnabled(true);
							CommonUtils.showToast(activity, "网络错误，提交失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						commit_btn.setEnabled(true);
						CommonUtils.showToast(activity, "网络错误，提交失败");
					}
				});
	}

	/**
	 * Choice 0 opens the camera aimed at the fixed temp file; the other choice opens the picker
	 * activity.
	 */
	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		final String[] imageSource = new String[] { "拍照", "相册中选" };
		builder.setItems(imageSource, new DialogInterface.OnClickListener() {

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
		// Results other than RESULT_OK are ignored; only the camera branch adds a path to Bimp.drr
		// here, after making a thumbnail from the fixed photo path.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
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
			}
		}
	}

	// 读取缩略图以及保证图片的数量进行上传
	public void loadingBitmap() {
		// Bimp.max rises by one unless it already equals the number of paths; for example, max 2
		// with 3 paths becomes 3. Both branches then post message 1 to redraw the grid.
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
		// 清空图片文件夹以及图片
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		// Removes the thumbnail made from the last camera shot.
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}

	/**
	 * 获取下拉框数据
	 */
	private void getCommonXialaData(String url) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// dataResult is read without checking respCode; parse errors are only printed
					// and HTTP failures are silent, so commonlist stays empty and saveOrcommit
					// then blocks the commit.
					JSONObject jb = new JSONObject(responseInfo.result);
					String data = jb.getJSONArray("dataResult").toString();
					List<BaoXiuEntity> list = GsonUtil.jsonToList(data, new TypeToken<List<BaoXiuEntity>>() {
					}.getType());
					commonlist.addAll(list);
					commonAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

}
