/*
 * Plays one video stream full-width in a 16:9 box with standard playback controls, plus a back
 * button that closes the screen. onCreate inflates the layout and lets xUtils inject the annotated
 * views. initView then sizes the VideoView, attaches a MediaController, points the view at a fixed
 * RTSP stream and starts playback once the player reports it is prepared.
 */
package com.draretia.circle.page.mine;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.util.ScreenUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class RecordDetailActivity extends BaseActivity{

	@ViewInject(R.id.video_frame)
	private VideoView mVideoView;
	@ViewInject(R.id.back)
	private TextView mBackBtn;
	@ViewInject(R.id.title)
	private TextView mTitle;
	
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_detail);
		// Injection must run after setContentView because it looks the views up in the inflated
		// layout; until then the annotated fields are null.
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		mTitle.setText("录像回放 ");
		mContext = this;
		mBackBtn.setVisibility(View.VISIBLE);
		int screenWidth = ScreenUtils.getScreenWidth(mContext);
		ViewGroup.LayoutParams lp;
		lp = mVideoView.getLayoutParams();
		lp.width = screenWidth;
		// Height follows width at 16:9; for example, a width of 1080 gives 1080*9/16 = 607, since
		// integer division drops the .5.
		lp.height = (screenWidth) * 9 / 16;
		MediaController controller = new MediaController(mContext);
        mVideoView.setMediaController(controller);  
        Uri uri = Uri.parse("rtsp://192.168.3.111:554");
        mVideoView.setLayoutParams(lp);
        mVideoView.requestFocus(); 
        mVideoView.setVideoURI(uri);  
        //开始播放
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){  
  
            @Override  
            public void onPrepared(MediaPlayer mp) {  
                // setVideoURI only begins asynchronous preparation, so playback is started here,
                // once the stream is ready.
                mp.start();  
            }  
              
        });  
	}
	
	/**
	 * Only the back id is bound, so the switch has a single case.
	 */
	@OnClick({R.id.back})
	public void onClick(View v){
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
			
		}
	}
}
