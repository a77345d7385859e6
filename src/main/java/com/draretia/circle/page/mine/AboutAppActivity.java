/*
 * Shows a fixed description of the app as HTML in a scrollable text view, with a back control that
 * closes the screen.
 */
package com.draretia.circle.page.mine;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;

/**
 * 关于APP
 */
public class AboutAppActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_app);

		/*
		 * 返回
		 */
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutAppActivity.this.finish();
			}
		});
		TextView tv_aboutApp = (TextView) findViewById(R.id.tv_aboutApp);
		// The movement method lets the text view scroll its own content when the converted text is
		// taller than the view.
		tv_aboutApp.setMovementMethod(ScrollingMovementMethod.getInstance());
		String html = "<html><body><p>　　为进一步推行数字化商贸城建设，不断提高服务效率和服务质量，减少业主排队缴费烦恼，为广大租户们提供快速、便捷的缴费服务。 商贸城财务处升级更新了原有收费系统，决定从现在起，租户缴费可通过该APP缴费，项目包括水费、电费、租金等。</p>" +
				"<p>　　该APP的优点是缴费方便，不用到广大商贸城的管理处亲自缴费，既节省了广大租户的时间，也节省了商贸城财务处的人力和物力，同时使用该APP可以向广大的租户们即时的发布一些消息，如果租户自己店铺有摄像头，也可通过该APP查看自己店铺的情况，是非常方便的。</p></body></html>";
		// Html.fromHtml turns the p elements into styled text with paragraph breaks, so the markup
		// itself is not shown to the user.
		tv_aboutApp.setText(Html.fromHtml(html));
	}
}
