/*
 * Shows one complaint passed in the launching Intent under "bean". The screen has a header with
 * the title, submit time, text and tappable attachment images, followed by a list of replies.
 * onCreate builds the header, adds it to the ListView, copies any replies into the backing list,
 * and then sets the adapter. Tapping an attachment opens a full-image screen for its URL, and the
 * back button finishes the activity.
 */
package com.draretia.circle.page.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Complain;
import com.draretia.circle.entity.ReplyInfo;
import com.draretia.circle.page.property.ImageActivity;
import com.draretia.circle.util.DensityUtils;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.util.IntentUtil;
import com.draretia.circle.util.TimeUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import com.draretia.circle.common.NetConstant;

public class ComplainActivity extends BaseActivity{

	private BitmapUtils bUtils;
	@ViewInject(R.id.deal_process) private ListView deal_process;
	/**
	 * Backing list for the adapter; it is filled once from the complaint's replies and never
	 * cleared.
	 */
	private List<ReplyInfo> list = new ArrayList<>();
	private CommonAdapter<ReplyInfo> adapter;
	private Complain bean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complain_detail_layout);
		ViewUtils.inject(this);
		bUtils = new BitmapUtils(this);
		// The same placeholder is shown while an attachment loads and when loading fails.
		bUtils.configDefaultLoadingImage(R.drawable.index_zhanweitu);
		bUtils.configDefaultLoadFailedImage(R.drawable.index_zhanweitu);
		// Required: bean is dereferenced right below, so the Intent must carry a Complain under
		// "bean".
		bean = (Complain) getIntent().getSerializableExtra("bean");
		
		View view = LayoutInflater.from(this).inflate(R.layout.apply_detail_header, null);
		final TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		final TextView tv_time = (TextView) view.findViewById(R.id.tv_time);
		final TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
		tv_title.setText(bean.getTitle());
		// The submit date is parsed and re-formatted with one pattern, so the shown text is what
		// TimeUtils produces for that pattern.
		tv_time.setText(TimeUtils.dateToStr(TimeUtils.strToDate(bean.getSubmitDate(),"yyyy-MM-dd HH:mm"),"yyyy-MM-dd HH:mm"));
		tv_content.setText(bean.getContent());
		LinearLayout layout_attach = (LinearLayout) view.findViewById(R.id.layout_attach);
		
		// With no attachment array, no image views are added; otherwise each path gets its own
		// ImageView, appended in array order.
		if(bean.getAttachmentPath()!=null)
		for (int i = 0; i < bean.getAttachmentPath().length; i++) {
			// Copied into a final local so each click listener keeps its own index; the loop
			// variable cannot be captured.
			final int position  = i;
			ImageView iv = new ImageView(this);
			// Full width and 200 dp tall; the bottom margin of 15 is in raw pixels, not dp.
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 200));
			params.bottomMargin=15;
			iv.setLayoutParams(params);
			iv.setScaleType(ScaleType.CENTER_CROP);
			bUtils.display(iv,NetConstant.PICTURE_URL + bean.getAttachmentPath()[i]);
			iv.setClickable(true);
			iv.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// Opens the image viewer with the full URL under "uri", using the given enter
					// and exit animations; the path is read from bean again at click time.
					IntentUtil.start_activity(activity, ImageActivity.class,new int[]{R.anim.image_activity_show,R.anim.image_activity_hide},new BasicNameValuePair("uri",NetConstant.PICTURE_URL+bean.getAttachmentPath()[position]));
					}
			});
			layout_attach.addView(iv);
		}
		// The header is added before setAdapter; a ListView shows its header only once it has an
		// adapter, so the adapter is set even when there are no replies.
		deal_process.addHeaderView(view);
		// Replies are optional; with none, the list stays empty and only the header shows.
		if(bean.getReplyInfo()!=null)list.addAll(bean.getReplyInfo());
		adapter = new CommonAdapter<ReplyInfo>(this,list,R.layout.complain_detail_process_item) {
			@Override
			public void convert(ViewHolder helper, ReplyInfo item) {
				
				helper.setText(R.id.name, item.getReply_administer());
				helper.setText(R.id.content, item.getReply());
				helper.setText(R.id.time, item.getReply_time());
				// The portrait URL is the picture base plus the administrator's icon path, loaded
				// with the small-image options.
				ImageLoader.getInstance().displayImage(NetConstant.PICTURE_URL+item.getReply_administer_icon(), (ImageView)helper.getView(R.id.portrait), ImageLoaderUtils.getOptionsForSmallImg());
				TextView tv_status = helper.getView(R.id.process);
				ImageView iv_status = helper.getView(R.id.image);
				// INVISIBLE keeps the status text and icon taking up space while hiding them on
				// every reply row.
				tv_status.setVisibility(View.INVISIBLE);
				iv_status.setVisibility(View.INVISIBLE);
			}
		};
		deal_process.setAdapter(adapter);
	}

	/**
	 * The back button closes the screen.
	 */
	@OnClick(R.id.back) public void click(View view){
		finish();
	}
}
