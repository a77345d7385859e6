/*
 * Screen for sending a request of type "TCGL". The user picks a mall and one of its stores from
 * spinners filled by a server call, enters a phone number and up to 150 characters of text,
 * attaches photos, and everything is posted in one multipart request. Photo paths live in the
 * static Bimp.drr list, which is shared with the picture classes; the photo grid, the source
 * dialog, onActivityResult and loadingBitmap update that list and then refresh the grid through a
 * Handler message. Submitting runs click, then saveOrcommit to validate, then upload, and a "-1"
 * reply from either server call leads to secretLogin and a retry.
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

public class AskForTCGLActivity extends BaseActivity {
	@ViewInject(R.id.title)
	private TextView title;
	/**
	 * Request codes for the camera (0) and the gallery picker (2); they must stay different from
	 * 1, which onActivityResult uses for the PhotoActivity result.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * The camera writes its picture to this path, and onActivityResult reads the same path to make
	 * the thumbnail, so both places must use the same file.
	 */
	private final String filePath = Environment.getExternalStorageDirectory()
			+ "/cirlce.jpg";
	private File tempPictureFile = new File(filePath);
	/**
	 * Cursor bounds captured in afterTextChanged so the character over the limit can be cut at the
	 * cursor.
	 */
	private int editStart;
	private int editEnd;
	private CommonAdapter<BaoXiuEntity> commonAdapter;
	private List<BaoXiuEntity> commonlist;// 报修的list
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	private GridAddAdapter adapter;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	private File uploadPictureFile;// 拍照时候的图片
	private Dialog dialog;// 提交进度dialog
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	private List<StoreMall> malllist;
	private CommonAdapter<StoreMall> mallAdapter;
	private List<StoreDetail> storeTextlist;
	private CommonAdapter<StoreDetail> storeAdapter;
	/**
	 * Spinner indexes set by onItemSelected and read by upload; both start at 0, the first entry.
	 */
	private int storePosition;
	private int mallPosition;
	
	/**
	 * 获取所有店铺
	 */
	private void getStoreData() {
		// Only malllist is filled here, and it is appended with addAll. The store spinner stays
		// empty until the mall spinner reports a selection, which copies that mall's stores.
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);

		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.GET_STORE_MALL,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, checkNetwork);

					}

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							ResponseList<StoreMall> result = ResponseList
									.fromJson(responseInfo.result, StoreMall.class);
							String respCode = result.getRespCode();
							// "1" means the reply carries data; any other code except "-1" is
							// ignored without a message.
							if ("1".equals(respCode)) {
								List<StoreMall> list = result.getDataResult();
								malllist.addAll(list);
								mallAdapter.notifyDataSetChanged();
							} else if ("-1".equals(respCode)) {
								// A -1 code triggers a login. The store list is fetched again only
								// when that login reports "success"; otherwise the network toast
								// is shown.
								DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

									@Override
									public void secretSuccess(
											String loginStatus) {
										if ("success".equals(loginStatus)) {
											getStoreData();
										} else {
											CommonUtils.showToast(activity, checkNetwork);
										}
									}
								});
							}
						} catch (Exception e) {
							// A parse failure or a null data list ends here and shows the same
							// network toast as a failed request.
							CommonUtils.showToast(activity, checkNetwork);

						}
					}
				});

	}
	/**
	 * One handler serves both spinners, telling them apart by the view id of the parent.
	 */
	@OnItemSelected({R.id.store_spinner,R.id.mall_spinner})
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.store_spinner:
			storePosition=position;
			break;
		case R.id.mall_spinner:
			mallPosition=position;
			
			// The list is cleared first so it holds only the stores of the mall just chosen, not
			// stores of earlier choices.
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(position).getStores());
			storeAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ask_for_layout);
		ViewUtils.inject(this);
		title.setText("停车管理");
		User user = CacheHelper.getInstance().getUser();
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}

		// The filter allows 151 characters, one more than the limit, so the watcher below can see
		// the overflow and show its toast instead of the input silently stopping.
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
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					// Removes the character just before the cursor. Example: typing a 151st
					// character at the end gives editStart 151, so delete(150, 151) brings the
					// text back to 150.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					// setText fires this watcher again, but the length is now 150 or less, so it
					// does not loop.
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});

		// The dialog can't be cancelled by the user, so every path that starts a submit must
		// dismiss it itself.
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
		commonAdapter = new CommonAdapter<BaoXiuEntity>(this, commonlist,
				R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, BaoXiuEntity item) {
				helper.setText(R.id.text_item1, item.getName());
			}
		};
		spinner.setAdapter(commonAdapter);
		getStoreData();
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position just past the last photo path is the add slot. With 3 paths,
				// position 3 opens the source dialog unless Bimp.maxSize is reached, and positions
				// 0 to 2 open PhotoActivity with request code 1.
				if (position == Bimp.drr.size()) {
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize
								+ "张");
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

	/**
	 * Message 1 makes the grid redraw from Bimp.drr; loadingBitmap sends it.
	 */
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

	@OnClick({ R.id.back, R.id.commit_btn })
	public void click(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:
			// The dialog is shown and the button disabled before validation runs, so each failing
			// check below must undo both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;
		}
	}

	/**
	 * 提交
	 */
	private void saveOrcommit() {

		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();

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
		} else if (CommonUtils.containsEmoji(content)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "不支持表情！");
		} else if (Bimp.drr.size() == 0) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "附件不能为空！");
		} else {
			upload(content,phone);
		}
	}

	/**
	 * 上传
	 */
	private void upload(String content,String phone) {
		// Each photo path is sent as a body part named file0, file1 and so on, in the order of
		// Bimp.drr.
		int size = Bimp.drr.size();
		RequestParams params = new RequestParams();
		// 图片
		for (int i = 0; i < size; i++) {
			params.addBodyParameter("file" + i,
					Bimp.getImageFile(Bimp.drr.get(i)));
		}

		params.addQueryStringParameter("typeCode", "TCGL");
		// Uses the indexes last reported by the spinners instead of reading the spinners'
		// selection here.
		StoreDetail storeDetail = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", storeDetail.getStoreId());
		params.addQueryStringParameter("storeNum", storeDetail.getStoreNum());
		params.addQueryStringParameter("storeName", storeDetail.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		// Appending "" turns the area id into a string for the query parameter.
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId()+"");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);

		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.UP_LOAD_APPLY_NEW, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.dismiss();
						}
						commit_btn.setEnabled(true);
						CommonUtils.showToast(activity, "网络错误，上传失败");

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// The dialog is dismissed before the reply is parsed, so a login retry
							// runs without the progress dialog while the button stays disabled.
							if (dialog != null) {
								dialog.dismiss();
							}
							JSONObject json = new JSONObject(
									responseInfo.result);
							String respCode = json.getString("respCode");
							String respMsg = json.getString("respMsg");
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
													// The retry reads the fields again, so it sends
													// their current text and not the values that were
													// first validated.
													upload(et_content.getText().toString(), et_phone.getText().toString());
												} else {
													commit_btn.setEnabled(true);
													CommonUtils.showToast(activity, "上传失败," + respMsg);
												}
											}
										});
							} else {
								// The button is re-enabled on every reply but a success or a retry.
								// A success closes the screen.
								commit_btn.setEnabled(true);
								CommonUtils.showToast(activity, "上传失败,"
										+ respMsg);
							}
						} catch (Exception e) {
							// Reached when the reply is not JSON or lacks respCode or respMsg.
							commit_btn.setEnabled(true);
							CommonUtils.showToast(activity, "网络错误，上传失败");
						}
					}
				});
	}

	/* 选择拍照或相册 */
	private void getPictureDialog() {
		String[] itemsDialog = new String[] { "拍照", "相册中选" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		builder.setItems(itemsDialog, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 starts the camera into tempPictureFile with request code 0; the other
				// item opens ChoosePicActivity with request code 2.
				if (which == 0) {
					CameraUtils.openCamera(activity, tempPictureFile,
							HEAD1_RESULT_FOR_CAMERA);
				} else {
					Intent intent = new Intent(activity,
							ChoosePicActivity.class);
					startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);
				}
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored. Only a camera result adds a path here, a
		// thumbnail made from filePath; results from the gallery and from PhotoActivity only
		// refresh the grid.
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
	 * Raises Bimp.max by one unless it already equals the number of paths, then always asks the
	 * handler to refresh the grid. Example: max 2 with 3 paths becomes 3; max 3 with 3 paths stays
	 * 3.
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
	 * Bimp's state is static, so it is cleared here to keep photos from this screen out of the
	 * next screen that uses it. The thumbnail made from the camera picture is deleted as well.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}
}
