/*
 * Plays a monitor's live RTSP stream full-screen in landscape, with title and control bars that
 * one tap shows and a second tap within five seconds hides. A daemon Timer posts tick messages to
 * a main-thread Handler, which hides the bars after about five seconds without touch and also
 * shows each newly downloaded snapshot for five seconds. Snapshots are fetched on a worker thread
 * with HTTP Basic auth into a folder per monitor, and the history screen is given the same folder.
 * The Monitor passed as the "curr_monitor" extra supplies the address, id and credentials, and it
 * must be present.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.util.Base64;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SDCardUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorDetailActivity extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.back)
	private ImageView mBackBtn;
	@ViewInject(R.id.title_layout)
	private RelativeLayout mTitleLayout;
	@ViewInject(R.id.no_data_view)
	private RelativeLayout mLoadingIcon;
	
	//布局
	@ViewInject(R.id.settings_layout)
	private LinearLayout mSettingsLayout;
	@ViewInject(R.id.video_frame)
	private VideoView mVideoView;
	@ViewInject(R.id.zoom_in)
	private Button mZoomIn;
	@ViewInject(R.id.zoom_out)
	private Button mZoomOut;
	@ViewInject(R.id.monitor_capture_img)
	private ImageView mCaptureImg;
	
	//控制对象
	@ViewInject(R.id.photograph)
	private LinearLayout mPhotographBtn;
	@ViewInject(R.id.photograph_history)
	private LinearLayout mPhotographHistory;
	@ViewInject(R.id.check_video)
	private LinearLayout mCheckVideo;
	@ViewInject(R.id.query_alarm)
	private LinearLayout mQueryAlarm;
	@ViewInject(R.id.query_sign)
	private LinearLayout mQuerySign;
	
	//Variable 全局变量
	private Context mContext;
	private Monitor currMonitor; //当前监控
	/**
	 * This relative folder is built from the monitor id; snapshot downloads write into it and the
	 * history screen receives it, so both see the same files.
	 */
	private String captureSavePath;
	private Handler handler;
	private long currentTime = 0; //本次点击事件
	private long lastClickTime = 0; //上次点击事件
	/**
	 * True while a tap has shown the bars; only then does lifting the finger restart the hide
	 * countdown.
	 */
	private boolean isShown = false;
	/**
	 * Ticks left before the bars hide automatically; it is decremented once per timer tick on the
	 * main thread and reset to 5 each time the bars are shown.
	 */
	private int hideCountdown = 5 ;
	Timer mTimer; // 每秒计数器
	TimerTask mTimerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
		setContentView(R.layout.pc_monitor_detail_landscape_activity);
		ViewUtils.inject(this);
		// initView must run before showVideo because it loads currMonitor, and the stream address
		// comes from it.
		initView();
		showVideo();
		setListener();
	}
	
	@SuppressLint("HandlerLeak")
	private void initView(){
		mContext = this;		
		// The timer is a daemon, so it does not keep the process alive; onDestroy cancels it.
		mTimer = new Timer(true); 
		mTimerTask = new MyTimerTask();
		currMonitor = (Monitor) getIntent().getSerializableExtra("curr_monitor");
		captureSavePath = "gzwt" + File.separator + currMonitor.getMonitor_id();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// A snapshot was saved: show it, then queue message 2 so it is hidden five seconds
				// later.
				case 0:
					String filePath = (String) msg.obj;
					mCaptureImg.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage("file://"+filePath, mCaptureImg);
					postDelayed(new Runnable() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(2);						
						}
					}, 5000);
					break;
				// The post-decrement compares the old value, so starting from 5, the ticks at
				// 0,1,2,3,4,5 s see 5,4,3,2,1,0 and the bars hide at about 5 s; after that the
				// value goes negative and nothing hides again until it is reset.
				case 1:
					// hide the controls once the countdown has passed zero
					if(hideCountdown-- ==0) {
						mTitleLayout.setVisibility(View.GONE); 
						mSettingsLayout.setVisibility(View.GONE);
					}
					break;
				case 2:
					mCaptureImg.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
			
		};
		// The loading view is hidden after a fixed three seconds, whether or not the stream has
		// started.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mLoadingIcon.setVisibility(View.GONE);
			}
		}, 3000);
	}
	

	private void showVideo() {
		String ip = MonitorHelper.getIp(currMonitor.getMonitor_addr());
		// Port 554 is always used, and any path in the stored address is dropped because getIp
		// returns only the host.
		Uri uri = Uri.parse("rtsp://" + ip +":554");
		mVideoView.setVideoURI(uri);
		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
 
			@Override
			public void onPrepared(MediaPlayer mp) {
				// 开始播放 
				mp.start();	
			}
		});
	}

	private void setListener(){
		mBackBtn.setOnClickListener(this);
		mCaptureImg.setOnClickListener(this);
		mPhotographBtn.setOnClickListener(this);
		mPhotographHistory.setOnClickListener(this);
		mCheckVideo.setOnClickListener(this);
		mQueryAlarm.setOnClickListener(this);
		mQuerySign.setOnClickListener(this);
		mZoomIn.setOnClickListener(this);
		mZoomOut.setOnClickListener(this);
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentTime  = System.currentTimeMillis(); //记录这次点击事件
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A second tap within 5 s of the tap that showed the bars hides them at once
					// and stops the countdown; clearing lastClickTime makes the next tap a show.
					// Example: bars shown at t=10000 and tapped at 12000 gives 2000 < 5000, so
					// they hide.
					if(currentTime  - lastClickTime < 5000){ // 点击间隔时间	
						mSettingsLayout.setVisibility(View.GONE);
						mTitleLayout.setVisibility(View.GONE); 
						isShown = false;
						lastClickTime = 0;//清空时间
						hideCountdown = 5;
						if(mTimer != null && mTimerTask != null){  
							mTimerTask.cancel(); 
						}
					}else { 
						mTitleLayout.setVisibility(View.VISIBLE); 
						mSettingsLayout.setVisibility(View.VISIBLE);
						isShown = true;
						lastClickTime = currentTime;//设置上次点击时间
					} 
					break;
				// Lifting the finger after a show replaces any running countdown with a new one
				// that ticks at once and then every second; a cancelled TimerTask cannot be
				// scheduled again, so a fresh instance is created.
				case MotionEvent.ACTION_UP:
					if(isShown){
						if(mTimer != null && mTimerTask != null){
				            mTimerTask.cancel();
				            mTimerTask = null;
				        }
						hideCountdown = 5;
				        mTimerTask = new MyTimerTask();
				        mTimer.schedule(mTimerTask, 0, 1000);
					}
					break;
				default: 
					break;
				}
				// Consuming every event ensures ACTION_UP is still delivered after ACTION_DOWN.
				return true ;
			}
		});
	}
	
	/**
	 * This runs on the Timer thread, so it only posts message 1 and leaves all view changes to the
	 * Handler.
	 */
	private class MyTimerTask extends TimerTask{ 
	    @Override
	    public void run() { 
	      handler.sendEmptyMessage(1);
	    } 
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.photograph:
			captureImage(); //开始抓拍
			break;
		case R.id.photograph_history:
			viewCaptureHistory(); //抓拍历史纪录查看
			break;
		case R.id.query_sign:
			CommonUtils.showToast(mContext, "标记查询");
			break;
		case R.id.check_video:
			Intent check_video = new Intent(mContext,VideoRecordListActivity.class);
			check_video.putExtra("monitor_id", currMonitor.getMonitor_id());
			startActivity(check_video);
			break;
		case R.id.query_alarm:
			CommonUtils.showToast(mContext, "报警查询");
			Intent alarm = new Intent(mContext,AlarmListActivity.class);
			alarm.putExtra("monitor_id", currMonitor.getMonitor_id());
			startActivity(alarm);
			break;
		case R.id.monitor_capture_img:
			viewCaptureHistory(); 
			break;
		case R.id.zoom_in:
			CommonUtils.showToast(mContext, "放大图像");
			break;
		case R.id.zoom_out:
			CommonUtils.showToast(mContext, "缩小图像");
			break;
		}
	}
	
	
	private void captureImage(){
		// The snapshot comes from the same host as the stream, and the millisecond timestamp in
		// the file name keeps each capture separate.
		String captureUrl = "http://"+MonitorHelper.getIp(currMonitor.getMonitor_addr())+"/GetSnapshot";
		String fileName = System.currentTimeMillis()+".jpg";
		downLoadFile(captureUrl, captureSavePath, fileName, currMonitor.getUsername(), currMonitor.getPassword());
	}
	
	private void viewCaptureHistory(){		
		Intent intent = new Intent(mContext, CaptureHistoryActivity.class);
		intent.putExtra("monitor_id", currMonitor.getMonitor_id());
		intent.putExtra("captureSavePath", captureSavePath);
		startActivity(intent);
	}


	// 下载的文件信息
    public void downLoadFile(final String urlStr, final String path, final String fileName,final String username,final String password) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// 判断文件是否已存在
    			if (SDCardUtils.isFileExist(path + File.separator + fileName)) {
    				return;
    			}

                InputStream inputStream = null;
                try {
                    // 构造URL
                    URL url = new URL(urlStr);
                    // 打开连接
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // A blank username or password falls back to a built-in default pair; the
                    // chosen credentials are Base64-encoded into a Basic Authorization header.
                    String auth = "";
                    if(TextUtils.isEmpty(username)||TextUtils.isEmpty(password)){
                    	
                    	auth = "admin:123456";
                    }else{
                    	
                    	auth = username+":"+password;
                    }
            		String authorization = Base64.encodeBytes(auth.getBytes());
            		urlConn.setRequestProperty("Content-Type", "application/xml");
            		urlConn.setRequestProperty("Authorization", "Basic "+authorization);
            		urlConn.setRequestProperty("Content-Type", "charset=UTF-8");
                    // 得到输入流
                    inputStream = urlConn.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);  
                    File fileFlag =SDCardUtils.write2SDFromInput(path, fileName, bufferedInputStream);
					
                    // 文件保存位置
                    if(fileFlag!=null){
						
                    	sendMessage(fileFlag.getAbsolutePath());
					}
                } catch (Exception e) {
                } finally {
                	// If the connection failed before a stream was obtained, inputStream is still
                	// null and closing it throws NullPointerException; that branch prepares a
                	// Looper on this worker thread before showing the failure toast.
                	try {
                				inputStream.close();
                			} catch (IOException e) {
                					e.printStackTrace();
                			} catch (NullPointerException e2){
                					Looper.prepare();
                					CommonUtils.showToast(mContext, "抓拍失败");
                			}
                }
            }
        }).start();
    }


	
	/**
	 * Passes the saved path to the main-thread Handler as message 0, which displays the image.
	 */
	private void sendMessage(String filePath){
		Message message = new Message();
		message.what = 0;
		message.obj = filePath;
		handler.sendMessage(message);
	}
	
	@Override
	public void onDestroy() {
		// Stops the periodic ticks so no more hide messages are posted once the page has ended.
		mTimer.cancel(); // 每秒计数器随页面结束
		super.onDestroy();
	}
}
