/*
 * Shows the details of an order passed in the launching intent, and lets the user submit the next
 * processing step for it. getDetailData posts the order id and fills a list with the processing
 * records it gets back, each with its attachment images. The user types a comment, adds photos
 * from the camera or gallery, and picks a commit action from the spinner; upload then posts all of
 * these to finish the step. Both requests react to a "-1" response code by calling
 * DownloadUtils.secretLogin and repeating themselves if that reports "success". Chosen photo paths
 * live in the shared static Bimp.drr list, which the grid adapter reads, and onDestroy clears that
 * shared state.
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.CommitType;
import com.draretia.circle.entity.OrderDTO;
import com.draretia.circle.entity.ZXDetail;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.GridAddAdapter;
import com.draretia.circle.library.takepicture.PhotoActivity;
import com.draretia.circle.util.CameraUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DensityUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.NoDataView;
import com.draretia.circle.widget.ScrolGridView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class ZXApplyDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.listview)
	private ListView listview;
	@ViewInject(R.id.et_content)
	private EditText et_content;
	
	/**
	 * Backing list for the record adapter; onCreate builds it twice, and the adapter is bound to
	 * the second instance, to which getDetailData appends.
	 */
	private List<ZXDetail> list;
	private CommonAdapter<ZXDetail> adapter;
	private BitmapUtils bUtils;
	/**
	 * Order read from the "OrderDTO" extra; onCreate, the row adapter, getDetailData and upload
	 * all call methods on it.
	 */
	private OrderDTO bean;
	private NoDataView nodata;
	@ViewInject(R.id.tv_flow_finish)
	private TextView tv_flow_finish;
	@ViewInject(R.id.deal_way)
	private LinearLayout deal_way;
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	@ViewInject(R.id.gridview)
	private ScrolGridView gridview;
	
	private Dialog dialog;
	private GridAddAdapter gridAddAdapter;
	
	private CommonAdapter<CommitType> commonAdapter;
	private List<CommitType> commonlist;
	
	/**
	 * Request codes for the camera and gallery; 1 is used for the PhotoActivity preview, so the
	 * three cases stay distinct in onActivityResult.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * The camera writes the full-size picture to this fixed path, so each new shot overwrites the
	 * previous one.
	 */
	private final String filePath = Environment.getExternalStorageDirectory()+"/cirlce.jpg";
	private File tempPictureFile = new File(filePath);
	/**
	 * Thumbnail made from the last camera shot; only the most recent one is kept here and deleted
	 * in onDestroy.
	 */
	private File uploadPictureFile;
	
	
	/**
	 * Cursor bounds captured in afterTextChanged, used to cut the character that pushed the text
	 * past 150.
	 */
	private int editStart,editEnd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zx_apply_detail_layout);
		ViewUtils.inject(this);
		String titleText = getIntent().getStringExtra("title");
		tv_title.setText(titleText+"详情");
		bean = (OrderDTO) getIntent().getSerializableExtra("OrderDTO");
		
		
		// The filter lets in 151 characters, one more than the watcher allows, so afterTextChanged
		// sees the overflow and can show the toast. Calling setText inside the watcher fires it
		// again, but then the length is 150, so it does nothing and does not loop.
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
                /** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */  
                editStart = et_content.getSelectionStart();  
                editEnd = et_content.getSelectionEnd();  
                if (et_content.getText().length() > 150) {  
                    Toast.makeText(activity, "限150字以内", Toast.LENGTH_SHORT).show();
                    // Removes the range from editStart-1 to editEnd, the character just typed
                    // before the cursor, and then writes the shortened text back.
                    s.delete(editStart-1, editEnd);  
                    int tempSelection = editStart;  
                    et_content.setText(s);  
                    et_content.setSelection(tempSelection);
                }  
            }  
        });
		
		
		
		
		// The order's commit types become the spinner's options. The deal_way row is hidden when
		// there are none, or only one and so nothing to choose. With exactly one, the spinner
		// still has an adapter, so upload sends that type's action.
		List<CommitType> ctlist = bean.getCommitType();
		if(ctlist!=null){
			
			commonlist = new ArrayList<CommitType>();
			commonlist.addAll(bean.getCommitType());
			commonAdapter = new CommonAdapter<CommitType>(this,commonlist,R.layout.spinner_item1) {
				@Override
				public void convert(ViewHolder helper, CommitType item) {
					helper.setText(R.id.text_item1, item.getName());
				}
			};
			spinner.setAdapter(commonAdapter);
			
			if(ctlist.size()<2){
				deal_way.setVisibility(View.GONE);
			}
		}else{
			deal_way.setVisibility(View.GONE);
		}
		
		
		nodata = new NoDataView(findViewById(R.id.nodata));
		bUtils = new BitmapUtils(this);
		bUtils.configDefaultLoadingImage(R.drawable.index_zhanweitu);
		bUtils.configDefaultLoadFailedImage(R.drawable.index_zhanweitu);
		
		list = new ArrayList<ZXDetail>();
		
		// Modal progress dialog for submission; it cannot be cancelled, so it stays up until an
		// upload path dismisses it.
		dialog = new Dialog(this,R.style.mydialog);
		dialog.setContentView(R.layout.upload_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		

		
		gridAddAdapter = new GridAddAdapter(this);
		gridview.setAdapter(gridAddAdapter);
		// Grid positions 0 to Bimp.drr.size()-1 are chosen pictures, and position size is the add
		// cell. For example, with 3 photos, positions 0 to 2 open a preview and position 3 opens
		// the source dialog. Once the list is full, a toast is shown instead.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				/*
				 * 如果点击到是最后一张才弹出框
				 */
				if(arg2==Bimp.drr.size()){
					if(Bimp.drr.size() == Bimp.maxSize){
						CommonUtils.showToast(activity,"最多只能选择"+Bimp.maxSize+"张");
					}else{
						getPictureDialog();
					}
				}else{
					
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", arg2);
					// The preview result comes back under request code 1, which onActivityResult
					// handles as a grid refresh.
					startActivityForResult(intent, 1);
				}
			}
		});
		
		// The submit panel is shown when closeStatus is 2, or on a page titled "书面通知" when the
		// order has a task id.
		if(bean.getCloseStatus()==2){
			findViewById(R.id.submitLayout).setVisibility(View.VISIBLE);
		}
		
		if(titleText.equals("书面通知")){
			if(!TextUtils.isEmpty(bean.getTaskId())){
				findViewById(R.id.submitLayout).setVisibility(View.VISIBLE);
			}
		}
		
		
		list = new ArrayList<ZXDetail>();
		adapter = new CommonAdapter<ZXDetail>(this, list, R.layout.zx_detail_layout) {
			
			@Override
			public void convert(ViewHolder helper, ZXDetail item) {
				TextView tv_phone = helper.getView(R.id.tv_phone);
				TextView tv_type = helper.getView(R.id.tv_type);
				
				TextView tv_executorName = helper.getView(R.id.tv_executorName);
				TextView tv_executorTime = helper.getView(R.id.tv_executorTime);
				
				tv_phone.setVisibility(View.VISIBLE);
				tv_type.setVisibility(View.VISIBLE);
				tv_executorName.setVisibility(View.VISIBLE);
				tv_executorTime.setVisibility(View.VISIBLE);
				
				helper.setText(R.id.tv_store, "商铺名称："+bean.getStoreName());
				
				tv_executorName.setText("待办者："+item.getToDoTache());
				if(TextUtils.isEmpty(item.getToDoTache())){
					tv_executorName.setVisibility(View.GONE);
				}
				tv_executorTime.setText("处理时间："+item.getLastDidTime());
				if(TextUtils.isEmpty(item.getLastDidTime())){
					tv_executorTime.setVisibility(View.GONE);
				}
				
				tv_phone.setText("联系电话："+item.getApplyPhone());
				if(TextUtils.isEmpty(item.getApplyPhone())){
					tv_phone.setVisibility(View.GONE);
				}
				tv_type.setText("业务类型："+item.getApplyTypeName());
				if(TextUtils.isEmpty(item.getApplyTypeName())){
					tv_type.setVisibility(View.GONE);
				}
				helper.setText(R.id.tv_content, "内容："+item.getComment());
				helper.setText(R.id.tv_applyName, "申请者："+item.getExecutorName());
				helper.setText(R.id.tv_time, item.getCreateDate());
				LinearLayout layout =  helper.getView(R.id.layoutAttach1);
				// Clears the images left from the recycled row before adding this item's
				// attachments.
				layout.removeAllViews();
				
				LinearLayout layout2 =  helper.getView(R.id.layoutAttach2);
				layout2.removeAllViews();
				
				
				// The first four attachments (indexes 0 to 3) go into layoutAttach1, and the rest
				// go into layoutAttach2, which is then made visible. For example, 6 URLs give 4
				// images in the first row and 2 in the second.
				if(item.getAttachemtUrl()!=null){
					for (int i = 0; i < item.getAttachemtUrl().length; i++) {
						// A final copy of the index for the click listener, which opens
						// ImageActivity with that attachment's URI.
						final int position = i;
						ImageView iv = new ImageView(activity);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(activity, 80),
								DensityUtils.dp2px(activity, 80));
						params.rightMargin = 15;
						iv.setLayoutParams(params);
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						bUtils.display(iv, item.getAttachemtUrl()[position]);
						iv.setClickable(true);
						iv.setBackgroundColor(Color.parseColor("#88000000"));
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								IntentUtil.start_activity(activity, ImageActivity.class, 
										new int[]{R.anim.image_activity_show, R.anim.image_activity_hide},
										new BasicNameValuePair("uri", item.getAttachemtUrl()[position]));
							}
						});
						if(i<4){
							layout.addView(iv);
						}else if(i>3){
							layout2.setVisibility(View.VISIBLE);
							layout2.addView(iv);
						}
					}
				}
			}
		};
		
		listview.setAdapter(adapter);
		getDetailData();
		
	}
	
	/**
	 * Posts orderId; on respCode "1", parses the dataResult array into ZXDetail objects and
	 * appends them to list. The no-data view shows when list stays empty, on any other code, or on
	 * any parse error.
	 */
	private void getDetailData() {
		String url = NetConstant.ZX_APPLY_DETAIL;
		RequestParams params = new RequestParams();
		params.addBodyParameter("orderId", bean.getId());
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				nodata.showNoData();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					String respCode = jb.getString("respCode");
					if ("1".equals(respCode)) {
						String json = jb.getJSONArray("dataResult").toString();
						List<ZXDetail> details = GsonUtil.jsonToList(json, new TypeToken<List<ZXDetail>>() {}.getType());
						list.addAll(details);
						adapter.notifyDataSetChanged();
						if (list.size() > 0) {
							nodata.hide();
						} else {
							nodata.showNoData();
						}
					} else if("-1".equals(respCode)){
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							@Override
							public void secretSuccess(String loginStatus) {
								if("success".equals(loginStatus)){
									getDetailData();
								}else{
									// A failed re-login goes through the same failure path, so it
									// ends in the no-data view.
									onFailure(null, loginStatus);
								}
							}
						});
					} else {
						nodata.showNoData();
					}
				} catch (Exception e) {
					nodata.showNoData();
				}
			}
		});
	}
	
	@OnClick({R.id.back,R.id.tv_flow_finish})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_flow_finish:
			// The button is disabled and the dialog shown before sending, so repeated taps do not
			// submit twice; each failure path enables the button again.
			tv_flow_finish.setEnabled(false);
			dialog.show();
			upload();
			break;
		}
	}
	
	/**
	 * Sends nothing unless the comment is non-empty. Each photo in Bimp.drr becomes a body part
	 * named file0, file1 and so on, while the order fields go in the query string.
	 */
	private void upload() {
		String content = et_content.getText().toString();
		if(!TextUtils.isEmpty(content)){
			int size = Bimp.drr.size();
			RequestParams params = new RequestParams();
			for (int i = 0; i < size; i++) {
				params.addBodyParameter("file" + i, Bimp.getImageFile(Bimp.drr.get(i)));
			}
			params.addQueryStringParameter("orderId", bean.getId());
			params.addQueryStringParameter("comment", content);
			params.addQueryStringParameter("taskId", bean.getTaskId());
			params.addQueryStringParameter("typeCode", bean.getTypeCode());
			
			
			// Uses the selected commit type's action, or "1" when the spinner has no selection, as
			// when the order had no commit types.
			CommitType commitType = (CommitType) spinner.getSelectedItem();
			if(commitType!=null){
				params.addQueryStringParameter("action", commitType.getAction());
			}else{
				params.addQueryStringParameter("action", "1");
			}
			
			String url = NetConstant.ZX_DETAIL_FINISH;
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					CommonUtils.showToast(activity,"提交失败，请检查网络或联系客服");
					tv_flow_finish.setEnabled(true);
					dialog.dismiss();
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The dialog closes on every response, before the result is checked.
					dialog.dismiss();
					try {
						JSONObject jb = new JSONObject(responseInfo.result);
						String respCode = jb.getString("respCode");
						String respMsg = jb.getString("respMsg");
						if ("1".equals(respCode)) {
							CommonUtils.showToast(activity,"处理成功！");
							finish();
						} else if("-1".equals(respCode)){
							// After a successful re-login, upload runs again and rebuilds its
							// parameters from the current text and photos; the button stays
							// disabled meanwhile.
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								@Override
								public void secretSuccess(String loginStatus) {
									if("success".equals(loginStatus)){
										upload();
									}else{
										// A failed re-login reuses onFailure, which shows the
										// error toast and enables the button again.
										onFailure(null, loginStatus);
									}
								}
							});
						} else {
							tv_flow_finish.setEnabled(true);
							CommonUtils.showToast(activity, respMsg);
						}
					} catch (Exception e) {
						tv_flow_finish.setEnabled(true);
						CommonUtils.showToast(activity,"提交失败，请检查网络或联系客服");
					}
				}
			});
			
			
			
			
		}else{
			// The empty-comment path undoes what onClick set up before calling upload: it closes
			// the dialog and enables the button again.
			dialog.dismiss();
			tv_flow_finish.setEnabled(true);
			CommonUtils.showToast(activity,"内容不能为空");
		}
	}
	
	
	private void getPictureDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		// Item 0 opens the camera with tempPictureFile as its target; any other item opens
		// ChoosePicActivity for a gallery result.
		builder.setItems(new String[]{"拍照", "相册中选"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==0){
					CameraUtils.openCamera(activity, tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
				}else{
					Intent intent = new Intent(activity, ChoosePicActivity.class);
					startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);
				}
			}
		}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handled only for RESULT_OK. A camera shot is turned into a thumbnail whose
		// path is added to Bimp.drr; gallery and preview results only refresh the grid.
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
	
	/**
	 * Runs on the main thread; message 1 makes the grid adapter redraw from Bimp.drr.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					gridAddAdapter.notifyDataSetChanged();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * If Bimp.max differs from the number of chosen paths, max is raised by one; either way a
	 * message 1 refresh of the grid is queued.
	 */
	public void loadingBitmap(){
		if(Bimp.max==Bimp.drr.size()){
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		}else{
			Bimp.max += 1;
			Message message = handler.obtainMessage();
			message.what = 1;
			handler.sendMessage(message);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared picture data and temp files so the next screen that uses Bimp starts
		// empty, then queues a grid refresh and deletes the last thumbnail file if it is still
		// there.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if(uploadPictureFile!=null && uploadPictureFile.exists()){
			uploadPictureFile.delete();
		}
	}
	
}
