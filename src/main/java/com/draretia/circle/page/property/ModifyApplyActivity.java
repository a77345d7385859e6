/*
 * Shows an existing application passed in the "bean" intent extra, lets the user edit its content,
 * store and pictures, then sends it back as a save or a submit. onCreate fills the title, content,
 * processing-history list, existing attachment list and store spinner from the bean and from the
 * cached store JSON. New pictures are picked through a dialog (camera or ChoosePicActivity) and
 * kept as paths in the static Bimp.drr list, which other screens also use; loadingBitmap and the
 * handler refresh the grid as that list changes. saveOrCommit validates the text, uploads every
 * picture in parallel through uploadAttach and collects the returned paths in upLoadPath. Once
 * every picture has a path, or when there are none, upDateBusy posts the form. onDestroy clears
 * the shared picture state.
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Apply;
import com.draretia.circle.entity.DealProcess;
import com.draretia.circle.entity.Store;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.GridAddAdapter;
import com.draretia.circle.library.takepicture.PhotoActivity;
import com.draretia.circle.util.CameraUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.TimeUtils;
import com.draretia.circle.util.XutilsHttpClient;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 修改申请
 */
public class ModifyApplyActivity extends BaseActivity {

	@ViewInject(R.id.content)
	private EditText content;
	
	@ViewInject(R.id.title_edit)
	private TextView title_edit;
	
	@ViewInject(R.id.title)
	private TextView title;
	
	@ViewInject(R.id.add_attach)
	private TextView add_attach;
	
	@ViewInject(R.id.save_btn)
	private TextView save_btn;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	
	@ViewInject(R.id.lv_attach)
	private ListView lv_attach;
	
	/**
	 * Built only when the bean carries attachment paths; otherwise the attachment list is hidden.
	 */
	private CommonAdapter<String> attach_adapter;
	
	// 处理流程
	@ViewInject(R.id.lv_handleInfo)
	private ListView lv_dp;
	/**
	 * Rows shown by dp_adapter; filled once in onCreate from the bean's handle info, or with a
	 * single placeholder row.
	 */
	private List<DealProcess> dp_list;
	private CommonAdapter<DealProcess> dp_adapter;
	@ViewInject(R.id.store_spinner)
	private Spinner spinner;
	
	@ViewInject(R.id.gridview)
	private GridView gridview; 
	private BitmapUtils bUtils;
	private GridAddAdapter adapter;
	private File uploadPictureFile;
	/**
	 * Server paths returned by uploadAttach, one per picture in Bimp.drr; upDateBusy runs when the
	 * count matches.
	 */
	private List<String> upLoadPath;
	private ProgressDialog pdDialog;
	private Apply bean;

	/**
	 * Request code for the camera. Request code 1 is used separately for the PhotoActivity
	 * preview, so these values must stay distinct from it.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * The camera writes its full picture here; onActivityResult derives a thumbnail upload file
	 * from this path.
	 */
	private final String filePath=Environment.getExternalStorageDirectory()+"/cirlce.jpg"; 
	private File tempPictureFile = new File(filePath);

	
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_layout);
		ViewUtils.inject(this);
		upLoadPath = new ArrayList<String>();
		dp_list = new ArrayList<DealProcess>();
		
		Intent intent = getIntent();
		// The activity requires this extra: bean.getStatus() is called at once, so starting it
		// without "bean" fails here.
		bean = (Apply) intent.getSerializableExtra("bean");
		int status = bean.getStatus();
		
		bUtils = new BitmapUtils(this);
		bUtils.configDefaultLoadingImage(R.drawable.index_zhanweitu);
		bUtils.configDefaultLoadFailedImage(R.drawable.index_zhanweitu);
		
		title .setText(intent.getStringExtra("title"));
		title_edit .setText(bean.getTitle());
		// 内容
		if(bean.getContent() != null){
			// Cursor is placed after the last character so typing continues the existing text.
			content.setText(bean.getContent());
			content.setSelection(bean.getContent().length());
		}
		createDPAdapter();
		// Status 0 hides the processing history, though the list is still filled below.
		if(status == 0){
			lv_dp.setVisibility(View.GONE);
		}
		if(bean.getHandleInfo() != null && bean.getHandleInfo().size()!= 0){
			dp_list.addAll(bean.getHandleInfo());
		}else{
			// With no handle info, one placeholder row is shown with the current time as its check
			// time.
			DealProcess dp = new DealProcess();
			dp.setName("客服");
			dp.setCheckOpinion("您的申请正在处理，请耐心等候......");
			dp.setCheckTime(TimeUtils.dateToStrLong(new Date()));
			dp_list.add(dp);
		}
		lv_dp.setAdapter(dp_adapter);
		// 附件
		if(bean.getAttachmentFilePath()!= null){
			// Each stored path is shown and opened with NetConstant.PICTURE_URL prefixed.
			final List<String> attachList = Arrays.asList(bean.getAttachmentFilePath());
			attach_adapter = new CommonAdapter<String>(this,attachList,R.layout.apply_attach_item) {
				@Override
				public void convert(ViewHolder helper, String item) {
					helper.setImageByUrl(R.id.attach_image, NetConstant.PICTURE_URL+item);
				}
			};
			lv_attach.setAdapter(attach_adapter);
			lv_attach.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					int[] animIds = new int[] { R.anim.image_activity_show, R.anim.image_activity_hide };
					IntentUtil.start_activity(ModifyApplyActivity.this,ImageActivity.class,animIds,new BasicNameValuePair("uri",NetConstant.PICTURE_URL+attachList.get(index)));
				}
			});
			// Returning true consumes the long press, so the item-click handler does not also
			// fire.
			lv_attach.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
					return true;
				}
			});
		}else{
			lv_attach.setVisibility(View.GONE);
		}
		
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// An index equal to the picture count is treated as the add cell. With 2 pictures,
				// indexes 0 and 1 open PhotoActivity for that picture; index 2 opens the source
				// dialog unless maxSize is already reached.
				if (index == Bimp.drr.size()) {
					if(Bimp.drr.size() == Bimp.maxSize ){
						CommonUtils.showToast(ModifyApplyActivity.this, "最多只能选择"+Bimp.maxSize+"张");
					}else{
						getPictureDialog();
					}
				} else {
					Intent intent = new Intent(ModifyApplyActivity.this, PhotoActivity.class);
					intent.putExtra("ID", index);
					// Request code 1 sends the result to the case 1 branch of onActivityResult.
					startActivityForResult(intent, 1);
				}
			}
		}); 
		// The store number is the third "&z&" field of txt1, used only when there are exactly
		// three fields; otherwise no store is preselected.
		String[] stores = bean.getTxt1().split("&z&");
		String store = null;
		if(stores.length == 3){
			store = bean.getTxt1().split("&z&")[2];
		}
		String result = (String)SPUtils.get(this, "store_cache", "");
		// Store list comes from the JSON cached under "store_cache"; an empty default string is
		// passed when nothing is cached.
		List<Store> storelist = GsonUtil.jsonToList(result, new TypeToken<List<Store>>() {}.getType());
		int position = 0;
		List<String> data_list = new ArrayList<String>();
		// position stays 0 when no store matches. If several entries share the number, the last
		// match wins because the loop keeps overwriting it.
		for(int i= 0;i<storelist.size();i++){ 
			if(!TextUtils.isEmpty(store) ){
				if(storelist.get(i).getStore_num().equals(store)){
					position =i;
				}
			}
			data_list.add(storelist.get(i).getStore_num());
		}
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,R.layout.spinner_item,R.id.text_item,data_list);
		adapter1.setDropDownViewResource(R.layout.s_textview_item);
		spinner.setAdapter(adapter1);
		spinner.setSelection(position);
	}

	/**
	 * The submit and save buttons are disabled before sending so a second tap cannot start a
	 * duplicate request. Each path through saveOrCommit, uploadAttach or upDateBusy re-enables
	 * them, whether validation fails or the server replies.
	 */
	@OnClick({R.id.back,R.id.add_attach,R.id.save_btn,R.id.commit_btn})
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		case R.id.add_attach:
			if(Bimp.drr.size() == Bimp.maxSize ){
				CommonUtils.showToast(ModifyApplyActivity.this, "最多只能选择"+Bimp.maxSize+"张");
			}else{
				getPictureDialog();
			}
			break;
		case R.id.commit_btn:
			commit_btn.setEnabled(false);
			saveOrCommit("4");
			break;
		case R.id.save_btn:
			save_btn.setEnabled(false);
			saveOrCommit("0");
			break;
		}
	}
	/**
	 * 保存提交
	 * @param tag
	 */
	private void saveOrCommit(String tag) {
		final String cString = content.getText().toString();
		// Validation failures re-enable both buttons here because no request is started.
		if(TextUtils.isEmpty(cString)){
			CommonUtils.showToast(this, "内容不能为空！");
			commit_btn.setEnabled(true);
			save_btn.setEnabled(true);
		}else if(CommonUtils.containsEmoji(cString)){
			CommonUtils.showToast(this, "不支持表情！");
			save_btn.setEnabled(true);
			commit_btn.setEnabled(true);
		}else{
			if (Bimp.drr != null && Bimp.drr.size() > 0){
				int size = Bimp.drr.size();
				// 上次没传完时已收下的路径不算, 这次重新收齐
				upLoadPath.clear();
				pdDialog = ProgressDialog.show(this, "", "正在上传附件，请稍后……", true, false);
				// Every picture is uploaded at once; replies can arrive in any order, so the order
				// of paths in upLoadPath follows reply order, not picture order.
				for (int i = 0; i < size; i++) {
					File file = Bimp.getImageFile(Bimp.drr.get(i));
					uploadAttach(cString, file, i, tag);
				}
			}else{
				// Without pictures the update is sent directly with a null attachment path.
				upDateBusy(cString, tag, null);
			}
		}
	}
	/**
	 * 上传附件
	 * @param cString
	 * @param file
	 * @param index
	 * @param status
	 */
	private void uploadAttach(final String cString,File file, int index,final String status) {
		HttpUtils http  = XutilsHttpClient.getInstance(this);
		RequestParams params  = new RequestParams();
		// Each request carries a single picture under the "attachmentFile" field.
		params.addBodyParameter("attachmentFile", file);
		String url = NetConstant.UP_LOAD_APPLY;
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String message) {
				if(pdDialog != null)pdDialog.dismiss();
				commit_btn.setEnabled(true);
				save_btn.setEnabled(true);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					// A reply whose status is not "ok" adds no path, so the count below cannot
					// reach the picture count from this round of uploads.
					if("ok".equals(jb.getString("status"))){
						String uploadFilePath = jb.getString("filePath");
						upLoadPath.add(uploadFilePath);
					}
					// Success is counted by collected paths: upDateBusy runs only once every picture in
					// Bimp.drr has produced a path.
					if(upLoadPath.size() == Bimp.drr.size()){
						// Strips the brackets from the list's toString form. For example, paths a
						// and b give "[a, b]", which becomes "a, b" as sent in attachmentPaths.
						String attachPath = upLoadPath.toString().substring(1, upLoadPath.toString().length()-1);
						upDateBusy(cString, status, attachPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 不是上传结果 (如会话失效的答复): 同上传失败
					onFailure(null, e.getMessage());
				}
			}
		});
	
	}
	/**
	 * 保存或提交
	 * @param content
	 * @param status 保存为0，提交为4
	 */
	private void upDateBusy(String content, String status,String path) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		RequestParams params = new RequestParams();
		params.addBodyParameter("applyType", bean.getTitle());
		params.addBodyParameter("content", content);
		// The store number is taken from the spinner's current selection, not from the bean.
		params.addBodyParameter("store_num", spinner.getSelectedItem().toString());
		params.addBodyParameter("status", status);
		params.addBodyParameter("id",bean.getId() + "");
		// The attachment name is sent as a fixed string whatever pictures are attached.
		params.addBodyParameter("attachmentNames", "附件名字");
		params.addBodyParameter("attachmentPaths", path);
		String url = NetConstant.UPDATE_STOP_BUSY;
		httpUtils.send(HttpRequest.HttpMethod.POST,url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String message) {
				if (pdDialog != null) {
					pdDialog.dismiss();
				}
				commit_btn.setEnabled(true);
				save_btn.setEnabled(true);
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (pdDialog != null) {
					pdDialog.dismiss();
				}
				commit_btn.setEnabled(true);
				save_btn.setEnabled(true);
				try {
					// A respCode of "1" counts as success. If the reply cannot be parsed, the
					// exception is caught and the code still reaches finish().
					JSONObject jb = new JSONObject(responseInfo.result);
					// 没改成 (如申请已办结, 会话失效): 提示原因, 留在本页
					if (!"1".equals(jb.getString("respCode"))) {
						CommonUtils.showToast(activity, jb.getString("respMsg"));
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}
	
	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		// Item 0 opens the camera into tempPictureFile; any other choice starts ChoosePicActivity.
		// Each result comes back through onActivityResult under its request code.
		builder.setItems(new String[] { "拍照", "相册中选" },	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					CameraUtils.openCamera(activity,tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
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
		// Cancelled or failed results are ignored, so Bimp.drr is unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
				try {
					// If building the thumbnail throws, uploadPictureFile keeps its earlier value,
					// which may be null when the next line reads it.
					uploadPictureFile = CommonUtils.getThumbUploadPath(filePath, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Bimp.drr.add(uploadPictureFile.getAbsolutePath());
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			case HEAD1_RESULT_FOR_GALLERY:
				// The gallery and preview cases add nothing to Bimp.drr here; they only refresh
				// the grid and show it.
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			case 1:
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	public void loadingBitmap() {
		// Runs off the main thread, raising Bimp.max one step at a time until it equals the
		// picture count. Each step posts a refresh message, and a final refresh is posted when
		// they match. For example, max 1 and 3 pictures gives three refreshes in total.
		new Thread(new Runnable() {
			@SuppressLint("HandlerLeak")
			public void run() {
				while (true) {
					if (Bimp.max != Bimp.drr.size()) {
						try {
							Bimp.max += 1;
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
						} catch (Exception e) {
						}
					} else {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						break;
					}
				}
			}
		}).start();
	}
	
	public void clearData() {
		// Clears the shared picture data, re-runs the refresh loop against the emptied list, then
		// deletes the thumbnail file made from the last camera shot.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null && uploadPictureFile.exists()) {
			uploadPictureFile.delete();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs when the screen is destroyed so pictures picked here do not remain in the static
		// Bimp state for the next screen that uses it.
		clearData();
	}
	/**
	 * 处理进程
	 */
	private void createDPAdapter(){
		// Maps each row's check period to a label, colour and icon.
		dp_adapter = new CommonAdapter<DealProcess>(this, dp_list, R.layout.complain_detail_process_item) {
			@Override
			public void convert(ViewHolder helper, DealProcess item) {
				helper.setText(R.id.name, item.getName());
				helper.setText(R.id.content, item.getCheckOpinion());
				helper.setText(R.id.time, item.getCheckTime());
				//办理状态
				TextView tv_status= helper.getView(R.id.process);
				ImageView iv_status= helper.getView(R.id.image);
				String status =item.getCheckPeriod();
				tv_status.setVisibility(View.VISIBLE);
				iv_status.setVisibility(View.VISIBLE);
				if("pre-accept".equals(status)){
					tv_status.setTextColor(Color.parseColor("#ED4541"));
					tv_status.setText("预受理");
					iv_status.setImageResource(R.drawable.icon_no_deal);
				}else if("accecpt".equals(status)){
					tv_status.setTextColor(Color.parseColor("#ED4541"));
					tv_status.setText("受理");
					iv_status.setImageResource(R.drawable.icon_no_deal);
				}else if("finish".equals(status)){
					tv_status.setTextColor(Color.parseColor("#08B25C"));
					tv_status.setText("办结");
					iv_status.setImageResource(R.drawable.icon_yes_deal);
				}else if("cancle".equals(status)){
					tv_status.setTextColor(Color.parseColor("#ED4541"));
					tv_status.setText("作废");
					iv_status.setImageResource(R.drawable.icon_no_deal);
				}else if("transmit".equals(status)){
					tv_status.setTextColor(Color.parseColor("#ED4541"));
					// The "transmit" label names the first "&z&" field of checkAddInfo, so
					// checkAddInfo must be non-null for such rows.
					tv_status.setText("转办给"+item.getCheckAddInfo().split("&z&")[0]);
					iv_status.setImageResource(R.drawable.icon_no_deal);
				}else if("bzgz".equals(status)){
					// This case changes only the label, leaving the colour and icon as they were.
					tv_status.setText("退回");
				}else {
					// An unknown or null period hides both views with INVISIBLE, so the row keeps
					// its layout space.
					tv_status.setVisibility(View.INVISIBLE);
					iv_status.setVisibility(View.INVISIBLE);
				}
			}
		};
	}
	
}
