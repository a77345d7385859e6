/*
 * Fetches a payment URL from the server when the screen opens and shows it as a QR code image.
 * getPayUrl posts the request. A success code with a non-empty URL is drawn by create2DCode, which
 * uses ZXing to make a black-on-transparent bitmap. A -1 code triggers a secret login followed by
 * a fresh request, and the other outcomes show a failure toast.
 */
package com.draretia.circle.page.mine.myaccount;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.entity.ResponseData;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.draretia.circle.common.NetConstant;

/**
 * 二维码支付页
 * 
 */
public class ErWeiMaPayActivity extends BaseActivity {
	@ViewInject(R.id.iv_erWeiMa)
	private ImageView iv_erWeiMa;
	@ViewInject(R.id.tv_notice)
	private TextView tv_notice;
	/**
	 * Shown for an empty URL, an unknown code or a parse error; onFailure writes the same text out
	 * inline.
	 */
	private String toast = "获取二维码失败";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_erweima_pay);
		ViewUtils.inject(this);
		getPayUrl();
	}

	@OnClick({ R.id.back, R.id.tv_notice })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private Bitmap create2DCode(String str) {
		try {
			Bitmap bitmap = null;
			// This is the requested size; ZXing may return a larger matrix, so the loops use the
			// matrix's own width and height.
			int width = 400;
			int height = 400;
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, width, height);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			// A new int array is zero-filled, and 0 in ARGB_8888 is fully transparent, so only the
			// set modules get painted.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (matrix.get(x, y)) {
						// Row-major index: in a 400-wide matrix, module x 10, y 2 lands at
						// pixels[2*400+10], that is pixels[810].
						pixels[y * w + x] = 0xff000000;
					}
				}
			}
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void getPayUrl() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		String url = NetConstant.ERWEIMA_URL;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				CommonUtils.showToast(activity, "获取二维码失败");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The whole parse is guarded, so a malformed body ends in the failure toast
				// instead of an exception escaping the callback.
				try {
					ResponseData<String> data = ResponseData.fromJson(responseInfo.result, String.class);
					String url = data.getDataResult();
					if ("1".equals(data.getRespCode())) {
						if (!TextUtils.isEmpty(url))
							iv_erWeiMa.setImageBitmap(create2DCode(url));
						else
							CommonUtils.showToast(activity, toast);
					} else if ("-1".equals(data.getRespCode())) {
						// After a successful secret login the whole request is sent again; a
						// failed login leaves the screen without a code and without a toast.
						DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String loginStatus) {
								if ("success".equals(loginStatus)) {
									getPayUrl();
								}

							}
						});
					} else
						CommonUtils.showToast(activity, toast);
				} catch (Exception e) {
					CommonUtils.showToast(activity, toast);
					e.printStackTrace();
				}
			}
		});
	}
}
