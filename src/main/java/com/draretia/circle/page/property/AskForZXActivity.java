/*
 * Collects a decoration application: the user picks a mall and one of its stores from two
 * spinners, enters a phone number and a description, attaches photos, and posts it all as one
 * multipart request. The mall list, with each mall's stores, comes from a server call in onCreate,
 * and choosing a mall refills the store spinner from that mall. Photos live in the static Bimp.drr
 * list, filled through the camera, a picture chooser or the photo viewer, and a handler message
 * redraws the grid after each result. Submitting shows a blocking dialog and disables the button
 * until a check or the request fails. A "-1" response code runs a silent login and repeats the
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
 * 装修申请
 *
 */
public class AskForZXActivity extends BaseActivity{
	
	/**
	 * The view fields are filled by ViewUtils.inject in onCreate and are null before that call.
	 */
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	
	/**
	 * Filled only by getStoreData; both spinners read their selection indices against these lists.
	 */
	private CommonAdapter<StoreMall> mallAdapter;
	private List<StoreMall> malllist;
	
	private CommonAdapter<StoreDetail> storeAdapter;
	/**
	 * Refilled in place on each mall selection, so storeAdapter keeps pointing at the same list
	 * object.
	 */
	private List<StoreDetail> storeTextlist;
	/**
	 * Selected indices, both starting at 0; upload uses them to pick the store and the area id.
	 */
	private int storePosition;
	private int mallPosition;
	/**
	 * Built once in onCreate and reused for every submission.
	 */
	private Dialog dialog;
	
	//获取的是SD卡的路径
	private final String filePath=Environment.getExternalStorageDirectory()+"/cirlce.jpg";
	/**
	 * Request codes for the camera and the chooser; onActivityResult also handles code 1, used
	 * when returning from PhotoActivity.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;//相机拍照
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * The camera writes the full-size photo to this fixed file, and onActivityResult makes the
	 * upload thumbnail from the same path.
	 */
	private File tempPictureFile = new File(filePath);
	private File uploadPictureFile;
	private GridAddAdapter adapter;


	/**
	 * Created on the main thread; message 1 redraws the photo grid, so loadingBitmap only posts a
	 * message instead of touching the adapter.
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
	
	/**
	 * Sends a parameterless POST and appends the returned malls to malllist. A "-1" code runs a
	 * silent login and, if it succeeds, repeats this whole request; other codes are ignored, while
	 * parse errors and network failures show the network toast.
	 */
	private void getStoreData() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.GET_STORE_MALL, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				CommonUtils.showToast(activity, checkNetwork);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					ResponseList<StoreMall> result = ResponseList.fromJson(arg0.result, StoreMall.class);
					String respCode = result.getRespCode();
					if ("1".equals(respCode)) {
						List<StoreMall> list = result.getDataResult();
						// Appends rather than replaces, so each successful response adds its malls
						// to any already listed.
						malllist.addAll(list);
						mallAdapter.notifyDataSetChanged();
					}else if ("-1".equals(respCode)) {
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
	
	/**
	 * One handler serves both spinners, told apart by the view id.
	 */
	@OnItemSelected({R.id.store_spinner,R.id.mall_spinner})
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		switch (parent.getId()) {
		case R.id.store_spinner:{
			storePosition = position;
		}
			break;
		case R.id.mall_spinner:{
			mallPosition = position;
			// Example: selecting a mall at position 2 that has three stores leaves storeTextlist
			// holding exactly those three stores.
			storeTextlist.clear();
			storeTextlist.addAll(malllist.get(position).getStores());
			storeAdapter.notifyDataSetChanged();
		}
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
		title.setText("装修申请");
		
		User user = CacheHelper.getInstance().getUser();
		if (user != null) {
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}
		
		// The filter lets through 151 characters, one over the limit, so the extra character
		// reaches afterTextChanged, which shows the toast and removes it.
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });
		TextWatcher inputTextListener = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
	
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cursor positions are kept in the fields declared at the end of the class.
				editStart = et_content.getSelectionStart();
				editEnd = et_content.getSelectionEnd();
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					// Removes the one character just before the cursor, which is the character
					// just typed when typing at the cursor.
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		};
		et_content.addTextChangedListener(inputTextListener);
		
		// Not cancelable by back or outside touch, so it stays up until code dismisses it.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		malllist = new ArrayList<StoreMall>();
		// Each spinner row shows the mall's area name; the store adapter below shows the store
		// name.
		mallAdapter = new CommonAdapter<StoreMall>(this,malllist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}
		};
		mall_spinner.setAdapter(mallAdapter);
		
		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(this,storeTextlist, R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}
		};
		store_spinner.setAdapter(storeAdapter);
		
		// The response arrives later on the main thread, so both adapters must already be
		// attached, as they are above.
		getStoreData();
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A position equal to the number of chosen photos is treated as the add cell; any
				// lower position is an existing photo.
				if (position == Bimp.drr.size()) {
					// Once Bimp.maxSize photos are chosen, tapping the add cell only shows the
					// limit.
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择"+Bimp.maxSize+"张");
					} else {
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(activity,
							PhotoActivity.class);
					// The photo index goes in extra "ID"; request code 1 brings the result back to
					// onActivityResult, which redraws the grid.
					intent.putExtra("ID", position);
					startActivityForResult(intent,1);
				}
			}
		});
	}
	
	@OnClick({R.id.back,R.id.commit_btn})
	public void click(View v){
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.commit_btn:{
			// Shown and disabled before validation; every early return in saveOrcommit undoes
			// both, and the upload callbacks undo them on failure.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 保存或者提交
	 */
	private void saveOrcommit() {
		// Checks run in order: phone present, phone format, content present, a mall and a store
		// exist, no emoji, at least one photo.
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		if (TextUtils.isEmpty(phone)) {
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "电话号码不能为空！");
			return;
		}
		// The number must be 11 digits: a 1, then 3 to 9, then nine more digits. For
		// example, 13812345678 passes and 12812345678 fails.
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
		
		// Blocks submission when the server returned no malls or the chosen mall has no stores.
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
		upload(content,phone);
	}
	
	/**
	 * Each photo becomes a body part named "file" plus its index in Bimp.drr, so two photos are
	 * sent as file0 and file1; all other fields go in the query string.
	 */
	private void upload(String content, String phone) {
		int size = Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < size; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
		}
		params.addQueryStringParameter("typeCode", "ZX");
		// The store comes from storeTextlist at storePosition and the area id from malllist at
		// mallPosition.
		StoreDetail store = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId",store.getStoreId());
		params.addQueryStringParameter("storeNum",store.getStoreNum());
		params.addQueryStringParameter("storeName",store.getStoreName());
		params.addQueryStringParameter("comment",content);
		params.addQueryStringParameter("phone", phone);
		// Appending an empty string turns the area id into a String for the query parameter.
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId()+"");
		
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST,NetConstant.UP_LOAD_APPLY_NEW, params,new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0,String arg1) {
				if (dialog != null) {
					dialog.dismiss();
				}
				commit_btn.setEnabled(true);
				CommonUtils.showToast(activity, "网络错误，上传失败");
			}
	
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					// Dismissed before parsing, so the dialog closes on every success path,
					// including a parse error.
					if (dialog != null) {
						dialog.dismiss();
					}
					JSONObject json = new JSONObject(arg0.result);
					String respCode = json.getString("respCode");
					String respMsg = json.getString("respMsg");
					// Code "1" closes the screen; "-1" triggers silent login and a retry; any
					// other code shows respMsg and re-enables the button.
					if ("1".equals(respCode)) {
						CommonUtils.showToast(activity, "提交成功");
						finish();
					} else if ("-1".equals(respCode)) {
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									// The retry reads the current text of both fields rather than
									// the arguments of the first call.
									upload(et_content.getText().toString(), et_phone.getText().toString());
								} else {
									commit_btn.setEnabled(true);
									CommonUtils.showToast(activity, "上传失败," + respMsg);
								}
							}
						});
					} else {
						commit_btn.setEnabled(true);
						CommonUtils.showToast(activity, "上传失败,"+respMsg);
					}
				} catch (Exception e) {
					commit_btn.setEnabled(true);
					CommonUtils.showToast(activity, "网络错误，上传失败");
				}
			}
		});
	}
	
	/**
	 * 对话框选择图片上传方式
	 */
	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		 // Item 0 opens the camera writing to tempPictureFile; item 1 opens ChoosePicActivity.
		 // Both report back through onActivityResult.
		 builder.setItems(new String[] {"拍照","相册中选"}, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					CameraUtils.openCamera(activity, tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
				}else{
					Intent intent = new Intent(activity,ChoosePicActivity.class);
					startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);
				}
			}
			
		}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled camera, are ignored.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
				// Only the camera case adds a path itself, the thumbnail built from filePath; the
				// other two cases only refresh the grid.
				uploadPictureFile = CommonUtils
						.getThumbUploadPath(filePath, this);
				// uploadPictureFile keeps only the latest camera thumbnail, which onDestroy
				// deletes.
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				break;
			case 1://从编辑图片活动回来
				loadingBitmap();
				break;
			case HEAD1_RESULT_FOR_GALLERY: //从相册中选择
				loadingBitmap();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Raises Bimp.max by one unless it already equals the number of chosen photos, then posts the
	 * redraw message in both cases. Example: with max 2 and three photos, max becomes 3.
	 */
	public void loadingBitmap(){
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
		// Clears the shared static photo state so the next screen starts without the photos chosen
		// here, then deletes the latest camera thumbnail.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}
	
	/**
	 * Cursor positions written and read only by the content field's afterTextChanged.
	 */
	private int editStart;
	private int editEnd;
}
