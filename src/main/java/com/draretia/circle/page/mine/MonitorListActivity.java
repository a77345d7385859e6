/*
 * Shows a store's cameras and lets the owner edit the storefront image and introduction. On start
 * it fetches the store's monitor list, hosts a grid fragment of all monitors, and plays the first
 * one over RTSP in a VideoView. Broadcasts from the grid either switch the playing monitor or open
 * a bottom popup to modify or delete a long-pressed monitor. Image edits go through camera or
 * gallery, then the system crop, then a JPEG on external storage. Submitting uploads that file
 * first, then sends the store update. A successful update sets isUpload, so leaving returns the
 * new values to the caller with result code 2.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.XutilRequestCallBack;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.entity.Store;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.NetUtils;
import com.draretia.circle.util.ScreenUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.NoDataView;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class MonitorListActivity extends FragmentActivity implements View.OnClickListener {
	@ViewInject(R.id.title)
	private TextView mTitle;
	@ViewInject(R.id.back)
	private TextView mBackBtn;
	@ViewInject(R.id.video_frame)
	private VideoView mVideoView;
	@ViewInject(R.id.two_m_two)
	private ImageButton m2M2Btn;
	@ViewInject(R.id.three_m_three)
	private ImageButton m3M3Btn;
	@ViewInject(R.id.video_layout)
	private RelativeLayout mVideoLayoutParent;
	@ViewInject(R.id.full_screen)
	private Button mFullScreenBtn;
	// For Storefront Img&Summary
	@ViewInject(R.id.iv_storeImg)
	private ImageView iv_storeImg;
	@ViewInject(R.id.store_summary)
	private EditText store_summary;
	@ViewInject(R.id.tv_updateStoreSummary)
	private TextView tv_updateStoreSummary;
	@ViewInject(R.id.scrollview)
	private ScrollView scrollview;

	private ProgressDialog loadingDialog;
	/**
	 * Image-source chooser built in the tv_updateStoreImg branch of onClick; it is dismissed when
	 * camera or gallery is picked and again in onResume.
	 */
	private AlertDialog dialog;

	private NoDataView noDataView;
	private List<Monitor> monitorList;
	private String monitorRTSP;
	private Context mContext;

	private Store currStore;
	private BroadcastReceiver receiver;
	/**
	 * monitorLongClick is set by the MonitorSetting broadcast and used by modify and delete;
	 * monitorShow is the monitor bound to the VideoView and is what the detail screen receives.
	 */
	private Monitor monitorLongClick, monitorShow;
	/**
	 * Progress dialog shown while switching monitors; handler message 0 dismisses it.
	 */
	private ProgressDialog mProgressDg;
	private LinearLayout layout_popup;

	private BitmapUtils bitmapUtils;
	/**
	 * Last image path the server accepted, returned to the caller on exit together with
	 * storeSummary.
	 */
	private String storeImgAddress;
	private boolean isUpload;
	/**
	 * After saveOrcommit this holds the edited introduction, or null when the text equals
	 * origStoreSummary.
	 */
	private String storeSummary;
	private String origStoreSummary;
	/**
	 * Cropped image written by setPicToView; when non-null, upload() sends it before the store
	 * update.
	 */
	private File uploadFile;

	/**
	 * Grid size passed to the fragment: 2 for four cells, 3 for nine.
	 */
	private int mode = 3;

	/**
	 * Message 0 closes the monitor-switch dialog and is posted 3 seconds after a switch; 200 only
	 * prints.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (mProgressDg != null) {
					mProgressDg.dismiss();
				}
				break;
			case 200:
				System.out.println("video file:");
				break;
			default:
				break;
			}
		}
	};

	private PopupWindow pop = null;
	/**
	 * A second, separate inflation of the layout, used only as the anchor for showing the popup at
	 * the bottom.
	 */
	private View parentView;
	/**
	 * setContentView must run before ViewUtils.inject so the injected views exist. currStore is
	 * read before initView because initView uses it for the title, image and summary.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置竖屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.pc_monitor_list_activity);

		parentView = View.inflate(this, R.layout.pc_monitor_list_activity, null);
		ViewUtils.inject(this);
		currStore = (Store) getIntent().getSerializableExtra("currStore");
		initView();
		setListener();
		if (currStore != null) {
			getMonitorList(currStore.store_num);
		}
	}

	/**
	 * Sets up image loading, title, empty view, broadcast receiver and popup. With no store it
	 * shows a toast and finishes; otherwise it shows the current storefront image and
	 * introduction.
	 */
	private void initView() {
		mContext = this;
		bitmapUtils = new BitmapUtils(mContext);
		bitmapUtils.configDefaultLoadingImage(R.drawable.default_attach);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.default_attach);
		mBackBtn.setVisibility(View.VISIBLE);
		if (currStore != null && !TextUtils.isEmpty(currStore.store_name)) {
			mTitle.setText(currStore.store_name);
		} else {
			mTitle.setText("我的店铺");
		}
		ScrollView svUp = (ScrollView) findViewById(R.id.scrollview);
		svUp.smoothScrollTo(0, 0);

		noDataView = new NoDataView(findViewById(R.id.monitorlist_nodataview));
		monitorList = new ArrayList<Monitor>();
		NetUtils.getNetWorkStatus(mContext, this);
		registerReceiver();
		initPopupWindow();
		if (currStore == null) { // 没有店铺: 同设置页, 提示后关闭
			CommonUtils.showToast(mContext, "对不起，您还没有商铺");
			finish();
			return;
		}
		// A value starting with "/Circle" is a server-relative path and gets PICTURE_URL prefixed.
		// Any other non-empty value is loaded as a full URL. When the value is null or empty, no
		// image is requested.
		if (currStore.storefront_img != null && currStore.storefront_img.startsWith("/Circle")) {
			bitmapUtils.display(iv_storeImg, NetConstant.PICTURE_URL + currStore.storefront_img);
		} else if (!TextUtils.isEmpty(currStore.storefront_img)) {
			bitmapUtils.display(iv_storeImg, currStore.storefront_img);
		}
		// Baseline for the introduction; saveOrcommit sends the text only when it differs from
		// this.
		origStoreSummary = currStore.introduction;
		store_summary.setText(origStoreSummary);
	}

	/**
	 * Listens for two app broadcasts for the activity's lifetime; onDestroy unregisters it.
	 */
	private void registerReceiver() {
		IntentFilter inf = new IntentFilter();
		inf.addAction("com.draretia.circle.MonitorChanged");
		inf.addAction("com.draretia.circle.MonitorSetting");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equalsIgnoreCase("com.draretia.circle.MonitorChanged")) {
					Monitor currM = (Monitor) intent.getSerializableExtra("curr_monitor");
					// Switches only when the broadcast monitor differs from the one playing,
					// comparing ids without case. isShowDg tells setMonitor to skip its own
					// loading dialog because mProgressDg is shown here instead.
					if (!currM.getMonitor_id().equalsIgnoreCase(monitorShow.getMonitor_id())) {
						isShowDg = true;
						mProgressDg = ProgressDialog.show(mContext, "", "正在切换视频。。。", true, true);
						setMonitor(currM);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								handler.sendEmptyMessage(0);
							}
						}, 3000);
					}
				} else if (intent.getAction().equalsIgnoreCase("com.draretia.circle.MonitorSetting")) {
					// Remembers which monitor was long-pressed, then shows the modify/delete
					// popup.
					monitorLongClick = (Monitor) intent.getSerializableExtra("longclick_monitor");
					pop.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);
				}
			}
		};
		registerReceiver(receiver, inf);
	}

	private void setListener() {
		m2M2Btn.setOnClickListener(this);
		m3M3Btn.setOnClickListener(this);
		mFullScreenBtn.setOnClickListener(this);
		tv_updateStoreSummary.setOnClickListener(this);
		store_summary.setOnClickListener(this);

		// Double tap on the video opens the detail screen. Two ACTION_DOWN events under 500 ms
		// apart qualify: downs at 1000 and 1300 differ by 300 and open it, returning true to
		// consume the touch. Downs at 1000 and 1700 differ by 700, so 1700 becomes the new
		// lastClickTime.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentTime = System.currentTimeMillis();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The first tap compares against a lastClickTime of 0, so the difference is
					// far above 500 and never qualifies.
					if (0 < (currentTime - lastClickTime) && (currentTime - lastClickTime < 500)) {
						Intent i = new Intent(mContext, MonitorDetailActivity.class);
						Bundle b = new Bundle();
						b.putSerializable("curr_monitor", monitorShow);
						i.putExtras(b);
						startActivity(i);
						return true;
					} else {
						lastClickTime = currentTime;
					}
				}
				return false;
			}
		});
	}

	// 初始化PopupWindow
	private void initPopupWindow() {
		View view = View.inflate(mContext, R.layout.layout_popupwindows_monitor, null);
		layout_popup = (LinearLayout) view.findViewById(R.id.layout_popup);
		// 新建PopupWindow，设置大小
		pop = new PopupWindow(mContext);
		pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable and outside-touchable together with a background drawable let a touch outside
		// the popup or the back key close it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// 设置PopupWindow的View
		pop.setContentView(view);
		// 点击事件
		view.findViewById(R.id.modify).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.parent).setOnClickListener(this);
		view.findViewById(R.id.delete).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dialog != null) {
			dialog.dismiss();
		}
		if (!mVideoView.isPlaying()) {
			mVideoView.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mVideoView.stopPlayback();
	}

	@Override
	public void onDestroy() {
		// Unregisters before super so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * One-shot flag: set by the switch broadcast and cleared by the next setMonitor call.
	 */
	private boolean isShowDg;
	@Override
	@OnClick({ R.id.back, R.id.btn_submit, R.id.tv_updateStoreImg })
	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The result is set only after a successful save. storeSummary can be null here when
			// only the image changed.
			if (isUpload) {
				Intent data = getIntent();
				data.putExtra("storeImgAddress", storeImgAddress);
				data.putExtra("storeSummary", storeSummary);
				this.setResult(2, data);
			}
			finish();
			break;
		case R.id.btn_submit:// 保存或提交简介
			upload();
			break;

		// The camera writes its full-size image to a fixed path under external storage; request
		// code 2 in onActivityResult reads the same path back.
		case R.id.tv_camera:// 拍照
			dialog.dismiss();
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/EIMhead/head.jpg")));
			startActivityForResult(cameraIntent, 2);
			break;
		case R.id.tv_gallery:// 相册
			dialog.dismiss();
			Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
			galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(galleryIntent, 1);
			break;
		case R.id.cancel:
			pop.dismiss();
			layout_popup.clearAnimation();
			break;
		case R.id.parent:
			pop.dismiss();
			layout_popup.clearAnimation();
			break;
		// Opens the settings screen with the long-pressed monitor and the store, then finishes
		// this one, so the list is rebuilt when the user comes back.
		case R.id.modify:
			Intent intent = new Intent(mContext, MonitorSettingsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("curr_monitor", monitorLongClick);
			bundle.putSerializable("currStore", currStore);
			intent.putExtras(bundle);
			startActivity(intent);
			pop.dismiss();
			layout_popup.clearAnimation();
			finish();
			break;
		case R.id.delete:
			CommonUtils.showToast(mContext, "删除");
			// Deletion runs only from the positive button; the negative button just closes the
			// dialog.
			new AlertDialog.Builder(mContext).setMessage("确定要删除该摄像头吗？").setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteMonitor(monitorLongClick.getMonitor_id());
				}
			}).setNegativeButton(R.string.cancel, null).show();
			layout_popup.clearAnimation();
			break;
			
		// The mode buttons swap their selected and unselected drawables and rebuild the grid
		// fragment with the new size.
		case R.id.two_m_two:
			mode = 2;
			m2M2Btn.setBackgroundResource(R.drawable.mode_four_s);
			m3M3Btn.setBackgroundResource(R.drawable.mode_nine_n);
			setFragment(mode);
			break;
		case R.id.three_m_three:
			mode = 3;
			m2M2Btn.setBackgroundResource(R.drawable.mode_four_n);
			m3M3Btn.setBackgroundResource(R.drawable.mode_nine_s);
			setFragment(mode);
			break;
		case R.id.full_screen:
			Intent i = new Intent(mContext, MonitorDetailActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("curr_monitor", monitorShow);
			i.putExtras(b);
			startActivity(i);
			break;

		case R.id.tv_updateStoreImg:// toChangeStoreImg
			View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog, null);
			// The dialog is stored in the dialog field so the camera and gallery branches and
			// onResume can dismiss it.
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
			view.findViewById(R.id.tv_camera).setOnClickListener(this);
			view.findViewById(R.id.tv_gallery).setOnClickListener(this);
			dialog.setView(view);
			dialog.show();
			break;

		case R.id.store_summary:
			// The 100 ms delay gives the soft keyboard time to appear before the scroll view jumps
			// to the bottom.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollview.fullScroll(ScrollView.FOCUS_DOWN);// 键盘弹出后，scrollview向下滚动
				}
			}, 100);

			break;

		case R.id.tv_updateStoreSummary:
			// The summary field becomes editable here; a successful save in saveOrcommit disables
			// it again.
			store_summary.setEnabled(true);
			store_summary.requestFocus();
			store_summary.setSelection(store_summary.getText().length());// 保持光标在最后
			break;

		default:
			break;
		}
	}

	/** 上传头像 */
	private void upload() {
		if (uploadFile != null) {
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			RequestParams params = new RequestParams();
			params.addBodyParameter("attachmentFile", uploadFile);
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.UP_LOAD_APPLY, params, new XutilRequestCallBack(this, true, "正在上传头像，请稍后……") {
				@Override
				public void doSuccess(String result) {
					try {
						JSONObject jb = new JSONObject(result);
						if ("ok".equals(jb.getString("status"))) {
							String storeImgUrl = jb.getString("filePath");
							saveOrcommit(storeImgUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			saveOrcommit(null);
		}

	}

	/**
	 * Builds the store update from store_num, the optional image path and the introduction.
	 * Example: with original "A" and field "A" and no image, storeSummary becomes null, both
	 * values are empty, and only a toast appears. With field "B", introduction "B" is sent.
	 */
	private void saveOrcommit(final String storeImgUrl) {
		storeSummary = store_summary.getText().toString();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("store_num", currStore.getStore_num());
		if (!TextUtils.isEmpty(storeImgUrl)) {
			params.addBodyParameter("storefront_img", storeImgUrl);
		}
		// Clearing storeSummary here also controls what the back path returns to the caller.
		if (storeSummary.equals(origStoreSummary)) {
			storeSummary = null;
		}
		if (!TextUtils.isEmpty(storeSummary)) {
			params.addBodyParameter("introduction", storeSummary);
		}
		if (TextUtils.isEmpty(storeImgUrl) && TextUtils.isEmpty(storeSummary)) {//两个数据都为空
			CommonUtils.showToast(this, "更改店铺头像或店铺简介即可保存");
		} else {
			HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
			httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.UPDATE_STORE_IMG, params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					CommonUtils.showToast(MonitorListActivity.this, "请检查网络或联系客服");
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					CommonUtils.showToast(MonitorListActivity.this, "操作成功");
					if (!TextUtils.isEmpty(storeImgUrl)) {
						storeImgAddress = storeImgUrl;
					}
					// isUpload is set only when something was actually sent, so leaving then
					// reports a result.
					if (!TextUtils.isEmpty(storeImgUrl) || !TextUtils.isEmpty(storeSummary)) {
						isUpload = true;
					}
					if (store_summary.isEnabled()) {
						store_summary.setEnabled(false);//恢复输入框的状态，即屏蔽掉
					}

					// Hides the keyboard only when no soft-input mode was set explicitly.
					if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					}

				}
			});
		}
	}

	/**
	 * Request codes 1 (gallery) and 2 (camera) both lead into startPhotoZoom. Its crop result
	 * returns here as request code 3.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:// 相册
			if (data != null) { // 未选择图片时 data 为空
				startPhotoZoom(data.getData());
			}
			break;
		case 2:// 拍照
			// 在相机里取消了: 没有新照片可裁剪
			if (resultCode != RESULT_OK)
				break;
			File temp = new File(Environment.getExternalStorageDirectory() + "/EIMhead/head.jpg");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		case 3:// 经过剪裁后返回
			if (data != null) {
				setPicToView(data);
			}
			break;
		default:
			break;
		}
	}

	/** 保存裁剪后的图片数据 */
	private void setPicToView(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			Bitmap photo = bundle.getParcelable("data");
			if (photo == null) { // 裁剪程序没有直接交回图片
				return;
			}
			iv_storeImg.setImageBitmap(photo); // 用ImageView显示出来
			/** 将图片转成文件保存到本地 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			byte[] data = baos.toByteArray();
			uploadFile = createSDFile("headfile");
			try {
				FileOutputStream fos = new FileOutputStream(uploadFile);
				fos.write(data);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读写sdCard下文件（创建文件）
	 */
	private File createSDFile(String fileName) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		File file = new File(path + fileName);// 新建文件
		try {
			file.createNewFile(); // 在文件系统中根据路径名创建一个新的空文件
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 调用系统的裁剪功能
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");// 设置数据源和类型，相册要求的数据源格式为:"content://media/external/images/media/3951"
		intent.putExtra("crop", "true");// 能够发送裁剪命令
		intent.putExtra("aspectX", 1);// 设置裁剪的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 150);// 裁剪成的图片的大小
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true); // 设置为true 直接返回bitmap格式
		startActivityForResult(intent, 3);
	}

	/**
	 * @param mode
	 * 2 为四宫格，3 为九宫格
	 */
	private void setFragment(int mode) {
		try {
			Bundle bundle = new Bundle();
			bundle.putSerializable("monitorList", (Serializable) monitorList);
			bundle.putInt("mode", mode);
	
			MonitorListFragment frag = new MonitorListFragment();
			frag.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.right_left_in_short, R.anim.right_left_out_short);
			ft.replace(R.id.frag_parent, frag);
			ft.addToBackStack(null);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			CommonUtils.showToast(mContext, "抱歉，程序出错了");
			finish();
		}
	}

	/**
	 * Outcomes are as follows. A request failure or parse error hides the video and shows an empty
	 * nine-cell grid. An empty list hides the video and offers to set up monitors. A non-empty
	 * list shows the nine-cell grid and plays the first monitor. An empty body changes nothing.
	 */
	private void getMonitorList(String storeNum) {
		String url = NetConstant.GET_MONITOR_LIST + "?store_num=" + storeNum;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(mContext);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String result) {
				noDataView.hide();
				mVideoLayoutParent.setVisibility(View.GONE);
				setFragment(3);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonStr = responseInfo.result;
				try {
					if (!TextUtils.isEmpty(jsonStr)) {
						monitorList = GsonUtil.jsonToList(jsonStr, new TypeToken<List<Monitor>>() {
						}.getType());
						if (monitorList == null || monitorList.size() == 0) {
							noDataView.hide();
							mVideoLayoutParent.setVisibility(View.GONE); // 没有摄像头: 没有可播放或全屏的画面
							showNoDataDialog();							
						} else {
							setFragment(3);
							noDataView.hide();
							setMonitor(monitorList.get(0));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					setFragment(3);
					mVideoLayoutParent.setVisibility(View.GONE);
					noDataView.hide();
				}
			}
		});
	}

	private void setMonitor(Monitor monitor) {
		try {
			mVideoLayoutParent.setVisibility(View.VISIBLE);
			if (!isShowDg) {
				loadingDialog = ProgressDialog.show(mContext, "", "正在加载视频。。。", true, true);
			} else {
				isShowDg = false;
			}
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				}
			}, 2000);// 设定指定的时间time,此处为2000毫秒
			monitorShow = monitor;
			monitorRTSP = "rtsp://" + MonitorHelper.getIp(monitorShow.getMonitor_addr()) + ":554";
			Uri uri = Uri.parse(monitorRTSP);
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			// 竖屏显示，确定横向宽度，且按16:9的屏幕比例来显示
			ViewGroup.LayoutParams para = mVideoView.getLayoutParams();
			para.width = ScreenUtils.getScreenWidth(mContext);
			// Fixes a 16:9 frame from the screen width using integer division: a width of 1080
			// gives 1080 * 9 / 16 = 607.
			para.height = para.width * 9 / 16;
			mVideoView.setLayoutParams(para);
			mVideoView.requestFocus();
			mVideoView.setVideoURI(uri);
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Times in milliseconds of the last video touches, used by the double-tap check in
	 * setListener.
	 */
	private long currentTime = 0;
	private long lastClickTime = 0;

	@Override
	public void onBackPressed() {
		if (isUpload) {
			Intent data = getIntent();
			data.putExtra("storeImgAddress", storeImgAddress);
			data.putExtra("storeSummary", storeSummary);
			this.setResult(2, data);
		}
		finish();
	}

	/**
	 * The dialog cannot be closed by an outside touch. "去设置" opens settings for this store and
	 * finishes this screen; the negative button leaves the screen with its video area hidden.
	 */
	private void showNoDataDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("该店铺还没有设置监控").setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, MonitorSettingsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("currStore", currStore);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		}).setNegativeButton("取消", null);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * POSTs monitor_id. Only a status of "succeed" or "delete succeed" counts as success; any
	 * other status or a parse error shows nothing.
	 */
	private void deleteMonitor(String monitorId) {
		// 删除成功后，刷新界面
		String url = NetConstant.MONITOR_DELETE;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(mContext);
		RequestParams params = new RequestParams("utf-8");
		params.addBodyParameter("monitor_id", monitorId);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String result) {
				CommonUtils.showToast(mContext, "请求出错，请检查网络或联系客服---"+result.toString());
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonStr = responseInfo.result;
				try {
					if (!TextUtils.isEmpty(jsonStr)) {
						JSONObject jb = new JSONObject(jsonStr);
						String status = jb.getString("status");
						if (status.equals("succeed") || status.equals("delete succeed")) {
							CommonUtils.showToast(mContext, "删除成功");
							deleteSuccess();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Refreshes by starting a new instance for the same store and finishing this one, so onCreate
	 * fetches the list again.
	 */
	private void deleteSuccess() {
		Intent intent = new Intent(mContext, MonitorListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("currStore", currStore);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
}
