/*
 * Lets the user edit an existing complaint passed in the intent extra "bean". The screen shows the
 * complaint's title and content, lists its stored attachments as images, and collects new photos
 * from the camera or a picture chooser into the shared Bimp.drr list shown in the grid. Committing
 * first checks the text, uploads any chosen photos through UpLoadManager, and joins the returned
 * paths with commas. It then posts the update. A respCode of -1 starts secretLogin, and when that
 * succeeds the whole saveOrCommit runs again. onDestroy clears the shared Bimp picture data so the
 * next screen starts empty.
 */
package com.draretia.circle.page.property;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.UpLoadManager;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Complain;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.library.takepicture.ChoosePicActivity;
import com.draretia.circle.library.takepicture.GridAddAdapter;
import com.draretia.circle.library.takepicture.PhotoActivity;
import com.draretia.circle.util.CameraUtils;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.IntentUtil;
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
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 投诉
 */
public class ModifyComplainActivity extends BaseActivity {


	/**
	 * Request codes for onActivityResult. Code 1 is also used for the PhotoActivity preview, so
	 * these values must stay different from 1 and from each other.
	 */
	private final int HEAD1_RESULT_FOR_CAMERA = 0;
	private final int HEAD1_RESULT_FOR_GALLERY = 2;
	/**
	 * Each camera shot is written to this one fixed file on external storage, so a new shot
	 * overwrites the previous one.
	 */
	private final String filePath = Environment.getExternalStorageDirectory() + "/cirlce.jpg";
	private File tempPictureFile = new File(filePath);
	private File uploadPictureFile;
	
	private BitmapUtils bUtils;
	
	@ViewInject(R.id.title)
	private TextView title;
	@ViewInject(R.id.title_edit)
	private TextView title_edit;
	@ViewInject(R.id.content)
	private EditText content;
	@ViewInject(R.id.lv_attach)
	private ListView lv_attach; // 附件
	@ViewInject(R.id.add_attach)
	private TextView add_attach;
	@ViewInject(R.id.gridview)
	private GridView gridview;
	
	@ViewInject(R.id.store_spinner)
	private Spinner spinner;
	@ViewInject(R.id.save_btn)
	private TextView save_btn;
	@ViewInject(R.id.commit_btn)
	private TextView commit_btn;
	
	private GridAddAdapter adapter;
	/**
	 * Message what 1 refreshes the grid. Its only sender is the background thread in
	 * loadingBitmap, so the adapter is changed on the thread that created this Handler rather than
	 * off the UI thread.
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
	
	private CommonAdapter<String> attach_adapter;
	private List<String> attachlist;
	private Complain bean;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_layout);
		ViewUtils.inject(this);

		title.setText("投诉");
		
		// bean and its content must be non-null; setSelection below calls length() on the content.
		bean =  (Complain) getIntent().getSerializableExtra("bean");
		bUtils = new BitmapUtils(this);
		bUtils.configDefaultLoadingImage(R.drawable.index_zhanweitu);
		bUtils.configDefaultLoadFailedImage(R.drawable.index_zhanweitu);
		
		spinner.setVisibility(View.GONE);
		save_btn.setVisibility(View.GONE);
		
		title_edit.setText(bean.getTitle());
		content.setText(bean.getContent());
		// Puts the cursor at the end of the existing text.
		content.setSelection(bean.getContent().length());

		if (null != bean.getAttachmentPath()) {
			// Arrays.asList gives a fixed-size list backed by the attachment path array.
			attachlist = Arrays.asList(bean.getAttachmentPath());
			attach_adapter = new CommonAdapter<String>(this, attachlist, R.layout.apply_attach_item) {
				@Override
				public void convert(ViewHolder helper, String item) {
					// Each item is a relative path that is appended to PICTURE_URL to build the
					// image address.
					helper.setImageByUrl(R.id.attach_image, NetConstant.PICTURE_URL + item);
				}
			};

			lv_attach.setAdapter(attach_adapter);
			lv_attach.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int[] anims = { R.anim.image_activity_show, R.anim.image_activity_hide };

					IntentUtil.start_activity(activity, ImageActivity.class, anims,
							new BasicNameValuePair("uri", NetConstant.PICTURE_URL + attachlist.get(position)));
				}
			});
		} else {
			lv_attach.setVisibility(View.GONE);
		}
		
		adapter = new GridAddAdapter(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position equal to the number of chosen pictures is treated as the add cell.
				// For example, with 2 pictures, positions 0 and 1 are pictures and position 2 adds
				// one.
				if (position == Bimp.drr.size()) {//添加图片
					if (Bimp.drr.size() == Bimp.maxSize) {
						CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
					} else {
						getPictureDialog();
					}
				} else {
					// Any other cell opens the preview for that index. Its request code 1 only
					// triggers a grid refresh in onActivityResult.
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivityForResult(intent, 1);
				}
			}
		});
		
	}
	
	@OnClick(value = { R.id.back, R.id.add_attach, R.id.save_btn, R.id.commit_btn })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.add_attach:
			if (Bimp.drr.size() == Bimp.maxSize) {
				CommonUtils.showToast(activity, "最多只能选择" + Bimp.maxSize + "张");
			} else {
				getPictureDialog();
			}
			break;
		case R.id.commit_btn:
			// The button is disabled before the request so a second tap cannot submit twice. The
			// rejection and failure paths turn it back on.
			commit_btn.setEnabled(false);
			saveOrCommit();
			break;
		case R.id.save_btn:
			save_btn.setEnabled(false);
			saveOrCommit();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Either button may have been disabled by click, so each early return re-enables both.
	 */
	private void saveOrCommit() {
		final String cString = content.getText().toString();
		if (TextUtils.isEmpty(cString)) {
			CommonUtils.showToast(this, "内容不能为空");
			save_btn.setEnabled(true);
			commit_btn.setEnabled(true);
			return;
		}

		if (CommonUtils.containsEmoji(cString)) {
			CommonUtils.showToast(this, "不支持表情！");
			save_btn.setEnabled(true);
			commit_btn.setEnabled(true);
			return;
		}

		// With chosen pictures, the update waits for the upload. Without them a null path is sent,
		// which makes upDateComplain keep the first existing attachment.
		if (null != Bimp.drr && Bimp.drr.size() > 0) {
			upload(cString);
		} else {
			upDateComplain(cString, null);
		}

	}
	
	/*
	 * 多图上传
	 */
	private void upload(final String cString) {
		// Turns each stored picture path into a File, keeping the order of Bimp.drr.
		int size = Bimp.drr.size();
		List<File> fileList = new ArrayList<File>();
		for (int i = 0; i < size; i++) {
			fileList.add(Bimp.getImageFile(Bimp.drr.get(i)));
		}

		new UpLoadManager(this, fileList, new UpLoadManager.FinishUpLoaderListener() {
			@Override
			public void onFinishUpLoader(List<String> paths) {
				StringBuilder sBuilder = new StringBuilder();
				// Joins the paths with commas and no trailing comma, so ["a.jpg","b.jpg"] becomes
				// "a.jpg,b.jpg". An empty list gives "", which upDateComplain treats the same as
				// no new path.
				for (int i =0; i < paths.size(); i++) {
					if (i == paths.size() -1) {//最后一个
						sBuilder.append(paths.get(i));
					} else {
						sBuilder.append(paths.get(i)).append(",");
					}
				}
				upDateComplain(cString, sBuilder.toString());
			}
		}).startAll();
	}

	/*
	 * 获取图片dialog
	 */
	private void getPictureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片来源");
		// Item 0 opens the camera and item 1 opens ChoosePicActivity, each with its own request
		// code.
		builder.setItems(new String[] { "拍照", "相册中选" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {//拍照
					CameraUtils.openCamera(activity, tempPictureFile, HEAD1_RESULT_FOR_CAMERA);
				} else {//相册中选

					Intent intent = new Intent(activity, ChoosePicActivity.class);
					startActivityForResult(intent, HEAD1_RESULT_FOR_GALLERY);

				}
			}
		}).show();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and leave the selection unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HEAD1_RESULT_FOR_CAMERA:
				// A camera result replaces the whole selection with the single new photo.
				Bimp.drr.clear();
				Bimp.drr.add(tempPictureFile.getAbsolutePath());
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			case 1:
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			case HEAD1_RESULT_FOR_GALLERY:
				loadingBitmap();
				gridview.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	/**
	 * 在后台线程推进Bimp.max并通知图片列表刷新
	 */
	public void loadingBitmap() {

		new Thread(new Runnable() {
			@SuppressLint("HandlerLeak")
			@Override
			public void run() {
				// Raises Bimp.max one step at a time until it reaches the list size, sending a
				// refresh at each step. With max 0 and 3 pictures, this sends 3 messages plus the
				// final one. If the two are already equal, only the final refresh is sent.
				while (Bimp.max != Bimp.drr.size()) {
					try {
						Bimp.max += 1;
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}).start();

	}
	
	/**
	 * <p>
	 * <b>修改投诉</b>
	 * </p>
	 */
	private void upDateComplain(String content, String path) {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		RequestParams params = new RequestParams();

		// The numeric id is sent as text through string concatenation.
		params.addBodyParameter("id", bean.getId() + "");
		params.addBodyParameter("title", bean.getTitle());
		params.addBodyParameter("content", content);
		params.addBodyParameter("attachmentNames", "附件名字.jpg");
		// With no new path, only the first existing attachment is sent, and only if one exists.
		// Otherwise the comma-joined new paths are sent in place of the existing ones.
		if (TextUtils.isEmpty(path)) {
			if (bean.getAttachmentPath() != null && bean.getAttachmentPath().length > 0)
				params.addBodyParameter("attachmentPaths", bean.getAttachmentPath()[0]);
		} else 
			params.addBodyParameter("attachmentPaths", path);

		httpUtils.send(HttpRequest.HttpMethod.POST, NetConstant.UPDATE_COMPLAIN, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				commit_btn.setEnabled(true);
				save_btn.setEnabled(true);
				CommonUtils.showToast(activity, "提交失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				try {
					JSONObject dataJsonObject = new JSONObject(info.result);
					String respCode = dataJsonObject.getString("respCode");
					// "1" means success and closes the screen. "-1" runs secretLogin: on "success"
					// it reruns saveOrCommit, which checks the text and uploads the pictures
					// again; any other status reaches onFailure.
					if ("1".equals(respCode)) {
						CommonUtils.showToast(activity, "提交成功");
						finish();
					} else if("-1".equals(respCode)) {
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
							
							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									saveOrCommit();
								} else {
									onFailure(null, loginStatus);
								}
							}
						});
					} else {
						commit_btn.setEnabled(true);
						save_btn.setEnabled(true);
						CommonUtils.showToast(activity, "提交失败");
					}
				} catch (Exception e) {
					commit_btn.setEnabled(true);
					save_btn.setEnabled(true);
					CommonUtils.showToast(activity, "提交失败");
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearData();
	}
	
	/**
	 * 清除数据
	 */
	public void clearData() {
		// After the shared picture data is cleared, loadingBitmap posts a refresh for the grid.
		Bimp.clearBitmapDataAndTempFile();
		loadingBitmap();
		if (uploadPictureFile != null) {
			if (uploadPictureFile.exists()) {
				uploadPictureFile.delete();
			}
		}
	}

}
