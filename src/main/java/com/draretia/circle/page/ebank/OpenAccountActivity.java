/*
 * Hosts the bank's web pages for opening an e-account, viewing it or paying from it, and bridges
 * those pages to native capture screens. onCreate reads the "flag" extra and init sets up the
 * WebView and its clients. doPost then fetches a base URL with encrypted parameters and loads one
 * of three portal pages chosen by the flag. The page asks for native work by navigating to
 * custom-scheme URLs: shouldOverrideUrlLoading starts a camera and records currentType, and
 * onActivityResult hands the photo paths to LoadImgDataTask. That task Base64-encodes the photos
 * off the main thread and passes them back through page JavaScript.
 */
package com.draretia.circle.page.ebank;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.wms.micropattern.moduleidcard.activity.IdcardCameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import com.draretia.circle.common.NetConstant;

/**
 *开启 e账户  以及其他操作 
 * 
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OpenAccountActivity extends BaseActivity {
	
	private NoDataView noDataV;
	private WebView webView;
	// Holds the PHOTO_TYPE_* value of the capture in progress. It is set just before a camera
	// activity starts and later tells LoadImgDataTask which JavaScript callback to use. It stays
	// -1 until the page asks for a photo.
	private int currentType = -1;
	// These TAG_* values serve both as request codes for startActivityForResult and as the "tag"
	// extra given to CameraActivity.
	private static final int TAG_FACE = 0;//人脸识别
	private static final int TAG_IdCard = 1;//身份证识别
	private static final int TAG_BANK_ID = 2;//银行卡识别
	static final int REQUEST_CODE_IDCARD_MAIN = 99;//身份证识别
	private String isOpen;//1 已经开户(查询) ,0 直接开户,-1是快捷支付
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when no flag extra was sent. doPost then treats it like "0" and loads the
		// open-account page.
		isOpen = getIntent().getStringExtra("flag");
		setContentView(R.layout.activity_bank_html_layout);
		init();
	}
	
	@SuppressLint("NewApi")
	private void init(){
		noDataV = new NoDataView(findViewById(R.id.nodata));
		webView = (WebView) findViewById(R.id.webView);
		
		CookieManager cManager=CookieManager.getInstance();
		// On API 22 and above, third-party cookies are enabled for this WebView. On lower levels
		// only the global accept-cookie switch is set.
		if(Build.VERSION.SDK_INT>21){
			cManager.setAcceptThirdPartyCookies(webView, true);
		}else{
			cManager.setAcceptCookie(true);
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.clearFormData();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); // 支持内容重新布局
		webSettings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		// Exposes Finish to page scripts under the name Phone, so the page can call backToNative
		// to close this activity.
		webView.addJavascriptInterface(new Finish(), "Phone");
		// On API 19 and above this replaces the LOAD_NO_CACHE mode set earlier, so no-cache
		// loading only applies below 19.
		if (Build.VERSION.SDK_INT >= 19) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
		webView.setDownloadListener(new DownloadListener() { 
            @Override
			public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) { 
               // Downloads are handed to whatever app handles ACTION_VIEW for the URL instead of
               // being saved by the WebView.
               Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
               startActivity(intent); 
           }
		});
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				// A photo request ends in one digit holding the PHOTO_TYPE_* value, and only the
				// last character is parsed. For example, a URL ending in 3 starts the bank-card
				// camera. A non-digit last character makes parseInt throw.
				if(url.startsWith("zxbank://direct.lorratia.com/carema/takePhoto/photoType/")){
					view.stopLoading();
					String photoType =  url.substring(url.length()-1, url.length());
					int type = Integer.parseInt(photoType);
					switch (type) {
					case PHOTO_TYPE_ID_CARD:
						currentType = PHOTO_TYPE_ID_CARD;
						// The ID card uses IdcardCameraActivity. Face and bank-card photos share
						// CameraActivity and differ only in the tag extra and the request code.
						Intent intent = new Intent(OpenAccountActivity.this,IdcardCameraActivity.class);
						startActivityForResult(intent, TAG_IdCard);
						break;
					case PHOTO_TYPE_HANDCARD:
						currentType = PHOTO_TYPE_HANDCARD;
						intent = new Intent();
						intent.putExtra("tag", TAG_FACE);
						intent.setClass(OpenAccountActivity.this, CameraActivity.class);
						startActivityForResult(intent, TAG_FACE);
						break;
					case PHOTO_TYPE_BANK_CARD:
						currentType = PHOTO_TYPE_BANK_CARD;
						intent = new Intent();
						intent.putExtra("tag", TAG_BANK_ID);
						intent.setClass(OpenAccountActivity.this, CameraActivity.class);
						startActivityForResult(intent, TAG_BANK_ID);
						break;
					}
				}else if(url.startsWith("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/")){
					// Everything after the sign prefix is taken as signPreData as it stands, with
					// no URL decoding.
					final String signPreData = url.replace("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/", "");
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("signPreData", signPreData);
					// Signing takes two steps: DoSecret first supplies a sign time, then
					// signPreData and that time are joined with "|" and posted to
					// ENCRYPT_PROTOCOL. For example, "abc" with sign time "t1" posts oriData
					// "abc|t1". The response body goes unquoted into receiveSignEncryptData, and a
					// failure passes null.
					DoSecret dSecret = new DoSecret(OpenAccountActivity.this,parameters);
					dSecret.setSignInfo(new DoSecret.SignInfo() {
						
						@Override
						public void doSth(String signTime) {
							String oriSignEncryptData = signPreData + "|" + signTime;
							RequestParams rp = new RequestParams();
							rp.addBodyParameter("oriData", oriSignEncryptData);
							HttpUtils client = new HttpUtils();
							client.send(HttpRequest.HttpMethod.POST, NetConstant.ENCRYPT_PROTOCOL, rp,new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException arg0,String arg1) {
									webView.loadUrl("javascript:receiveSignEncryptData(null)");
								}

								@Override
								public void onSuccess(ResponseInfo<String> arg0) {
									String result = arg0.result;
									webView.loadUrl("javascript:receiveSignEncryptData("+result+")");
								}
							});
						}
					});
					dSecret.doPost();
				}else if(url.equals("zxbank://direct.lorratia.com/dynamicExamination")){
					CommonUtils.showToast(OpenAccountActivity.this, "活体认证");
					String data= null;
					// Concatenating a null String gives the text "null", so the page always
					// receives receiveDynamicData(null) here, and the video branch below does the
					// same. Neither branch starts any capture.
					webView.loadUrl("javascript:receiveDynamicData("+data+")");
				}else if(url.equals("zxbank://direct.lorratia.com/videoAuthentication")){
					CommonUtils.showToast(OpenAccountActivity.this, "视频认证");
					String video = null;
					webView.loadUrl("javascript:receiveVideoData("+video+")");
				}else{
					// Any other URL, ordinary links included, loads in this same WebView. Because
					// true is returned below, the WebView's default handling is bypassed for every
					// URL.
					view.loadUrl(url); 
				}
                return true; 
            } 

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogUtils.e(url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs after every page load, error pages included, so the placeholder is hidden
				// and the WebView is shown.
				noDataV.hide();
				webView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
         });
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Returning false lets the WebView show its default alert dialog.
				return false;
			}
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
			
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				return super.onJsBeforeUnload(view, url, message, result);
			}
			
			
		});
		// Runs last so the clients and the JavaScript bridge are in place before the first page
		// loads.
		doPost();
	}
	
	/**
	 * 进行网络请求
	 */
	private void doPost(){
		DoSecret doSecret = new DoSecret(OpenAccountActivity.this);
		doSecret.setOnSuccess(new DoSecret.OnSuccess() {
			@Override
			public void doSth(BankAccount bankAccount) {
				// A null account means the request failed, so the activity closes and a toast asks
				// the user to check the network.
				if(bankAccount == null){
					noDataV.hide();
					finish();
					CommonUtils.showToast(activity,"连接失败,请检查网络或联系客服");
				}else {
					// Every page gets the same query string of thirdCor and encryptParameter after
					// the server base URL. Only the path changes with the flag; for example, "-1"
					// gives the base URL, then the wallet path, then common.
					String common = "?thirdCor="+bankAccount.getThirdCor()+
							"&encryptParameter="+bankAccount.getEncryptParameter();
					//已经开户,查询账户
					if("1".equals(isOpen)) {
						String url = bankAccount.getUrl() + "/i2dbank-portal4h/acctmanage/eAcctHome.jhtml"+ common ;
						webView.loadUrl(url);
					}else if("-1".equals(isOpen)) {//快捷支付
						String url = bankAccount.getUrl() + "/i2dbank-portal4h/custom/wallet.jhtml"+ common ;
						webView.loadUrl(url);
					}else {//进行开户
						String url = bankAccount.getUrl() + "/i2dbank-portal4h/account/openAccountPrompt.jhtml"+common;
						webView.loadUrl(url);
					}
				}
			}
		});
		doSecret.doPost();
	}
	
	/**
	 * 拍照回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TAG_IdCard://身份证识别
			// ID-card photos are read from two fixed paths under external storage, not from
			// anything in data.
			String photoOneName = "";
			String photoTwoName = "";
			photoOneName = Environment.getExternalStorageDirectory()
					+ "/mp/faraccount/po_front.jpg";
			photoTwoName = Environment.getExternalStorageDirectory()
					+ "/mp/faraccount/ne_back.jpg";
			switch (resultCode) {
			case RESULT_OK:
				String frontFinalPath;
				String backFinalPath;
				frontFinalPath = photoOneName;
				backFinalPath = photoTwoName;
				if(TextUtils.isEmpty(frontFinalPath) || TextUtils.isEmpty(backFinalPath)){
					return;
				}
				new LoadImgDataTask(currentType,frontFinalPath,backFinalPath).execute();
				break;
			case RESULT_CANCELED:
				Toast.makeText(activity, "二代证检测取消", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			break;
		case TAG_FACE://活体识别
			// The face and bank-card cameras return the image path in the "img_path" extra. If the
			// Intent is missing or the path is empty, nothing is sent back to the page.
			if(data != null){
				String imgPath = data.getStringExtra("img_path");
				if(!TextUtils.isEmpty(imgPath)) {
					new LoadImgDataTask(currentType,imgPath).execute();
				}
			}
			break;
		case TAG_BANK_ID://银行卡识别
			if(data != null){
				String imgPath = data.getStringExtra("img_path");
				if(!TextUtils.isEmpty(imgPath)) {
					new LoadImgDataTask(currentType,imgPath).execute();
				}
			}
			break;
		default:
			break;
		}
	}
	
	// The two-path constructor is for ID cards (front and back), and the one-path constructor is
	// for face and bank-card photos. onPostExecute runs on the main thread, which is why it can
	// call webView.loadUrl there.
	class LoadImgDataTask extends AsyncTask<String, Integer, Map<String, String>>{
		private String path;
		private String frontPath;
		private String backPath;
		private int type;

		private LoadImgDataTask(int type, String path) {
			this.type = type;
			this.path = path;
		}
		private LoadImgDataTask(int type, String frontPath,String backPath) {
			this.type = type;
			this.frontPath = frontPath;
			this.backPath = backPath;
		}

		@Override
		protected Map<String, String> doInBackground(String... params) {
			Map<String, String> result = new HashMap<String, String>();
			if(type == PHOTO_TYPE_ID_CARD){
				String frontImgBase64 = getBase64FromPath(frontPath);
				String backImgBase64 = getBase64FromPath(backPath);
				result.put("frontImgBase64", frontImgBase64);
				result.put("backImgBase64", backImgBase64);
			}else{
				String frontImgBase64 = getBase64FromPath(path);
				result.put("frontImage", frontImgBase64);
			}
			return result;
		}

		/**
		 * Reads the file that CommonUtils.getThumbUploadPath returns for the given path and
		 * encodes its bytes as Base64 without line breaks. On any exception the trace is printed
		 * and null is returned, which then shows up as the text "null" inside the JavaScript call.
		 */
		private String getBase64FromPath(String path) {
			String base64 = null;
			FileInputStream is = null;
			try {
               File file = CommonUtils.getThumbUploadPath(path, OpenAccountActivity.this);
                is = new FileInputStream(file);  
                byte[] buffer = new byte[(int)file.length()];  
                is.read(buffer);  
                base64 = Base64.encodeToString(buffer, Base64.NO_WRAP); 
            } catch (Exception e) {
               e.printStackTrace();
            } finally{
            	if(is!=null){
            		try {
            			is.close();
            		} catch (Exception e1) {
            			e1.printStackTrace();
            		}
            	}
            }
			return base64;
		}

		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);
			// type picks the page callback. ID cards send the type plus front and back images to
			// receiveImage, face photos go to receiveFaceImage, and bank cards go to
			// receiveBankImage. Any other type, such as the initial -1, sends nothing.
			if(type == PHOTO_TYPE_ID_CARD){
				webView.loadUrl("javascript:receiveImage('" + type +"','" + result.get("frontImgBase64") + "','" + result.get("backImgBase64") + "')");
			}else if(type == PHOTO_TYPE_HANDCARD){
				webView.loadUrl("javascript:receiveFaceImage('" + type + "','" + result.get("frontImage") + "')");
			}else if(type == PHOTO_TYPE_BANK_CARD){
				webView.loadUrl("javascript:receiveBankImage('" + type + "','" + result.get("frontImage") + "')");
			}
		}

	}

	// These values must match the digit the page puts at the end of a photo-request URL, and they
	// are what currentType holds.
	public static final int PHOTO_TYPE_ID_CARD = 1;//银行证件信息
	public static final int PHOTO_TYPE_HANDCARD = 2;//拍活体照片
	public static final int PHOTO_TYPE_BANK_CARD = 3;//拍银行卡
	String imgFile;
	String photoType;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// CookieManager is shared across the app, so this removes every WebView cookie, not just
		// those of this page.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager=CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		// Detaching the clients and turning off JavaScript keeps later navigation and javascript:
		// calls, such as a late sign response, from running page code.
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.getSettings().setJavaScriptEnabled(false); 
		webView.clearCache(true);
	}
	
	class Finish{
		@JavascriptInterface
		public void backToNative(String url){
			finish();
		}
	}
}
