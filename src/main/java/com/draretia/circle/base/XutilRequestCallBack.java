/*
 * Request callback that wraps an xUtils string request with an optional blocking progress dialog.
 * onStart shows the dialog, and both success and failure close it before the subclass's doSuccess
 * runs or a network toast is shown.
 */
package com.draretia.circle.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.draretia.circle.util.CommonUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

/**
 * 带等待框的请求回调：开始时显示 message，结束时关闭；成功时把响应正文交给 doSuccess。
 */
public abstract class XutilRequestCallBack extends RequestCallBack<String> {

	private final Context context;
	private final boolean showDialog;
	private final String message;
	private ProgressDialog dialog;

	public XutilRequestCallBack(Context context, boolean showDialog, String message) {
		this.context = context;
		this.showDialog = showDialog;
		this.message = message;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Skips the dialog when the context is an activity that is already finishing, since that
		// activity can no longer host a new window.
		if (showDialog && !(context instanceof Activity && ((Activity) context).isFinishing())) {
			dialog = ProgressDialog.show(context, null, message, true, false);
		}
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		dismiss();
		doSuccess(responseInfo.result);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		dismiss();
		CommonUtils.showToast(context, "请检查网络或联系客服");
	}

	private void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Cleared in every case, so a second dismiss does nothing.
		dialog = null;
	}

	public abstract void doSuccess(String result);
}
