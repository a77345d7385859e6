// Stand-in for the CanRefresh library (com.github.canyinghao:CanRefresh): the classic header/footer,
// a text line showing the pull, release and refreshing texts.
package com.canyinghao.canrefresh.classic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.canyinghao.canrefresh.CanRefresh;

public class ClassicRefreshView extends TextView implements CanRefresh {

	private String pullStr = "", releaseStr = "", refreshingStr = "";

	public ClassicRefreshView(Context context) {
		this(context, null);
	}

	public ClassicRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		setPadding(0, pad, 0, pad);
	}

	public void setPullStr(String s) {
		pullStr = s;
		setText(s);
	}

	public void setReleaseStr(String s) {
		releaseStr = s;
	}

	public void setRefreshingStr(String s) {
		refreshingStr = s;
	}

	@Override
	public void onReset() {
		setText(pullStr);
	}

	@Override
	public void onPositionChange(float percent) {
		setText(percent >= 1 ? releaseStr : pullStr);
	}

	@Override
	public void onRelease() {
		setText(refreshingStr);
	}
}
