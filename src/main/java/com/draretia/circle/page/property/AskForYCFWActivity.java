/*
 * Collects a paid-service request (description, contact phone, service type, mall and store,
 * attached photos) and posts it to the server as one multipart POST. onCreate binds three spinners
 * to lists that two POST requests fill asynchronously, and choosing a mall refills the store list
 * from that mall. Chosen photos live as paths in the static Bimp.drr list, and the grid is redrawn
 * through the handler after each camera, gallery or preview result. Submitting runs saveOrcommit's
 * checks and then upload; a "-1" response code from either request leads to
 * DownloadUtils.secretLogin and a repeat of that request. onDestroy calls
 * Bimp.clearBitmapDataAndTempFile.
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

public class AskForYCFWActivity extends BaseActivity{
	
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	@ViewInject(R.id.et_phone)
	private EditText et_phone;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	@ViewInject(R.id.spinnerLayout)
	private LinearLayout spinnerLayout;
	@ViewInject(R.id.store_spinner)
	private Spinner store_spinner;
	@ViewInject(R.id.mall_spinner)
	private Spinner mall_spinner;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	/**
	 * Selection bounds captured in afterTextChanged so the character just typed past the 150 limit
	 * can be removed.
	 */
	private int editStart,editEnd;
	private Dialog dialog;
	private GridAddAdapter adapter;
	/**
	 * Request codes for startActivityForResult; the photo preview uses the literal code 1, so
	 * these two must not be set to 1.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * Fixed file the camera writes into; each new shot overwrites it, and onActivityResult builds
	 * the upload thumbnail from this path.
	 */
	private final String filePath=Environment.getExternalStorageDirectory()+"/cirlce.jpg";
	private File tempPictureFile = new File(filePath);
	private File uploadPictureFile;
	private List<StoreMall> malllist;
	private CommonAdapter<StoreMall> mallAdapter;
	private List<StoreDetail> storeTextlist;
	private CommonAdapter<StoreDetail> storeAdapter;
	private CommonAdapter<BaoXiuEntity> commonAdapter;
	private List<BaoXiuEntity> commonlist;
	/**
	 * Spinner positions into commonlist, storeTextlist and malllist; they stay 0 until a spinner
	 * reports a selection, and upload reads the lists at these indexes.
	 */
	private int codePosition;
	private int storePosition;
	private int mallPosition;
	/**
	 * Loads malls, each with its stores. Failures show the network toast; the mall list stays empty,
	 * and saveOrcommit then refuses to submit.
	 */
	private void getStoreData() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		String path = NetConstant.GET_STORE_MALL;
		httpUtils.send(HttpRequest.HttpMethod.POST, path, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				CommonUtils.showToast(activity, checkNetwork);
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					ResponseList<StoreMall> result=ResponseList.fromJson(arg0.result, StoreMall.class);
					String respCode = result.getRespCode();
					// Only "1" fills the mall list; any code other than "1" and "-1" is dropped
					// with no message, leaving the list empty.
					if("1".equals(respCode)){
						List<StoreMall> list = result.getDataResult();
						malllist.addAll(list);
						mallAdapter.notifyDataSetChanged();
					}else if ("-1".equals(respCode)) {
						// "-1" triggers a re-login; on success the same request is sent again,
						// otherwise the network toast is shown.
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
	 * Message 1 is the only one handled, and it just redraws the photo grid; loadingBitmap sends
	 * it.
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
	 * One listener serves all three spinners, told apart by view id; only a mall change has a side
	 * effect, replacing the store list with that mall's stores.
	 */
	@OnItemSelected({R.id.spinner,R.id.store_spinner,R.id.mall_spinner})
	public void onItemSelected(AdapterView<?> parent,View view, int position, long id){
		switch (parent.getId()) {
		case R.id.spinner:
			codePosition=position;
			break;
		case R.id.store_spinner:
			storePosition=position;
			break;
		case R.id.mall_spinner:
			mallPosition=position;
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
		title.setText("有偿服务");
		
		TextView tv_type=(TextView) findViewById(R.id.tv_type);
		tv_type.setText("服务类型：");
		
		User user = CacheHelper.getInstance().getUser();
		if(user!=null){
			et_phone.setText(user.getPhone2());
			et_phone.setSelection(et_phone.getText().length());
		}
		//内容输入框
		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(151) });// 限制输入框输入字数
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
				// The LengthFilter lets the text reach 151 characters, so this branch can fire:
				// typing the 151st character with the cursor at 151 gives editStart 151, and
				// delete(150, 151) removes that character.
				if (et_content.getText().length() > 150) {
					Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
					s.delete(editStart - 1, editEnd);
					int tempSelection = editStart;
					et_content.setText(s);
					et_content.setSelection(tempSelection);
				}
			}
		});
		
		// Modal upload dialog that the user cannot dismiss; it is shown on submit and closed on
		// every validation failure and every server response.
		dialog = new Dialog(this, R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		malllist = new ArrayList<StoreMall>();
		mallAdapter = new CommonAdapter<StoreMall>(AskForYCFWActivity.this, malllist, R.layout.spinner_item1) {

			@Override
			public void convert(ViewHolder helper,StoreMall item) {
				helper.setText(R.id.text_item1, item.getAreaName());
			}
		};
		mall_spinner.setAdapter(mallAdapter);
		
		storeTextlist = new ArrayList<StoreDetail>();
		storeAdapter = new CommonAdapter<StoreDetail>(AskForYCFWActivity.this, storeTextlist, R.layout.spinner_item1) {

			@Override
			public void convert(ViewHolder helper,StoreDetail item) {
				helper.setText(R.id.text_item1, item.getStoreName());
			}
		};
		store_spinner.setAdapter(storeAdapter);
		
		commonlist = new ArrayList<BaoXiuEntity>();
		commonAdapter = new CommonAdapter<BaoXiuEntity>(AskForYCFWActivity.this, commonlist, R.layout.spinner_item1) {

			@Override
			public void convert(ViewHolder helper,BaoXiuEntity item) {
				helper.setText(R.id.text_item1, item.getName());
			}
		};
		spinner.setAdapter(commonAdapter);
		
		// Both requests run asynchronously; until their lists are filled, saveOrcommit rejects the
		// submission.
		getStoreData();
		et_phone.setVisibility(View.VISIBLE);
		spinnerLayout.setVisibility(View.VISIBLE);
		getCommonXialaData(NetConstant.YOUCHANG_DATA);
		et_content.setVisibility(View.VISIBLE);
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		 
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The cell at index drr.size(), just after the chosen photos, opens the
				// photo-source dialog unless Bimp.maxSize photos are already chosen; any other
				// cell opens PhotoActivity for that photo with request code 1.
				if(position==(Bimp.drr.size())){
					if(Bimp.drr.size()==Bimp.maxSize){
						CommonUtils.showToast(activity, "最多只能选择"+Bimp.maxSize+"张");
					}else{
						getPictureDialog();					  
					}
				}else{
					  Intent intent = new Intent(activity,PhotoActivity.class);
					  intent.putExtra("ID", position);
					  startActivityForResult(intent, 1);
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
		case R.id.commit_btn:
			// The dialog is shown and the button disabled before validation so a second tap cannot
			// send twice; every rejecting branch below undoes both.
			dialog.show();
			commit_btn.setEnabled(false);
			saveOrcommit();
			break;

		default:
			break;
		}
	}
	/**
	 * The checks run in order and only the first failing one is reported. The phone must be 11
	 * digits, starting with 1 and then 3 to 9: 13812345678 passes, 12812345678 fails.
	 */
	private void saveOrcommit() {
		String content = et_content.getText().toString();
		String phone = et_phone.getText().toString();
		if(TextUtils.isEmpty(content)){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "内容不能为空！");
		}else if(malllist.size()==0 || storeTextlist.size()==0){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "您没有店铺，暂不能提交申请！");
		}else if(commonlist.size()==0){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, checkNetwork);
		}else if(TextUtils.isEmpty(phone)){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "联系电话不能为空！");
		} else if(!phone.matches("^[1][3-9][0-9]{9}$")){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "请输入有效的电话号码");
		} else if(CommonUtils.containsEmoji(content)){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "不支持表情！");
		} else if(Bimp.drr.size()==0){
			dialog.dismiss();
			commit_btn.setEnabled(true);
			CommonUtils.showToast(this, "附件不能为空！");
		} else {
			upload(content,phone);
		}
	}
	
	/**
	 * Each chosen image goes into the body as file0, file1 and so on, in Bimp.drr order; every
	 * other field is sent as a query-string parameter.
	 */
	private void upload(String content,String phone) {
		int count =Bimp.drr.size();
		RequestParams params = new RequestParams();
		for (int i = 0; i < count; i++) {
			params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
		}
		// saveOrcommit has already made sure these lists are non-empty before this indexing by the
		// stored spinner positions.
		BaoXiuEntity entity = commonlist.get(codePosition);
		String name = entity.getName();
		params.addQueryStringParameter("code", entity.getCode());
		params.addQueryStringParameter("name", name);
		params.addQueryStringParameter("typeCode", "YCFW");
		StoreDetail store = storeTextlist.get(storePosition);
		params.addQueryStringParameter("storeId", store.getStoreId());
		params.addQueryStringParameter("storeNum", store.getStoreNum());
		params.addQueryStringParameter("storeName", store.getStoreName());
		params.addQueryStringParameter("comment", content);
		params.addQueryStringParameter("phone", phone);
		// The area id is concatenated with an empty string to turn it into a String parameter.
		params.addQueryStringParameter("areaId", malllist.get(mallPosition).getAreaId()+"");
		HttpUtils httpUtils=XutilsHttpClient.getInstance(this);
		String path=NetConstant.UP_LOAD_APPLY_NEW;
		httpUtils.send(HttpRequest.HttpMethod.POST, path, params,new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if (dialog!=null) {
					dialog.dismiss();
				}
				commit_btn.setEnabled(true);
				CommonUtils.showToast(activity, "网络错误，上传失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				try {
					if (dialog!=null) {
						// The dialog is closed before parsing, so every outcome, including a parse
						// error, leaves it dismissed.
						dialog.dismiss();
					}
					JSONObject jsonObject=new JSONObject(result.result);
					String respCode = jsonObject.getString("respCode");
					String respMsg = jsonObject.getString("respMsg");
					if("1".equals(respCode)){
						CommonUtils.showToast(activity, "提交成功");
						AskForYCFWActivity.this.finish();
					}else if ("-1".equals(respCode)) {
						// After re-login the upload is resent with the fields' current text and no
						// dialog; the button stays disabled until that retry finishes.
						DownloadUtils.secretLogin(activity,new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									upload(et_content.getText().toString(),et_phone.getText().toString());
								} else {
									commit_btn.setEnabled(true);
									CommonUtils.showToast(activity, "上传失败," + respMsg);
								}
							}
						});
					}else{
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
	 * Item 0 starts the camera writing to tempPictureFile under request code 0; the other item
	 * opens ChoosePicActivity under request code 2.
	 */
	private void getPictureDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] stringItems = {"拍照","相册中选"};
		builder.setTitle("选择照片来源");
		builder.setItems(stringItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int pos) {
				if (pos == 0) {
					CameraUtils.openCamera(activity,tempPictureFile,HEAD1_RESULT_FOR_CAMERA);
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
		// Cancelled or failed results are ignored. A camera shot is turned into a thumbnail and
		// its path appended to Bimp.drr; preview and gallery results only trigger a grid refresh.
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
			default:
				break;
			}
		}
	}

	/**
	 * Bimp.max is raised by one when it differs from the number of chosen paths, for example from
	 * 2 to 3 when drr holds 3; either way a grid refresh is posted.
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
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bimp data is cleared and a refresh posted, then the camera thumbnail made for upload, if
		// any, is deleted from storage.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}
	/**
	 * Fills the service-type spinner from the response's dataResult array, parsed with Gson. Both
	 * network and parse failures are silent, so the list stays empty and saveOrcommit shows the
	 * network toast instead of submitting.
	 */
	private void getCommonXialaData(String path) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, path, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					JSONObject json = new JSONObject(arg0.result);
					String jsonString = json.getJSONArray("dataResult").toString();
					Type listType = new TypeToken<List<BaoXiuEntity>>(){}.getType();
					List<BaoXiuEntity> list = GsonUtil.jsonToList(jsonString, listType);
					commonlist.addAll(list);
					commonAdapter.notifyDataSetChanged();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
}
