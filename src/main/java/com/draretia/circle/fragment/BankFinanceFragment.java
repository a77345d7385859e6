/*
 * Hosts a bank portal page in a WebView that is set up only for a logged-in user, and sends the
 * user to the login screen the first time the tab shows while logged out. Once set up, DoSecret
 * supplies the account data that builds the start URL. Custom-scheme links from the page are
 * caught in shouldOverrideUrlLoading. They launch camera screens, a signing round trip or stub
 * callbacks. Camera results come back through onActivityResult, are Base64-encoded off the main
 * thread by LoadImgDataTask, and are handed back to page JavaScript functions. The field
 * currentType carries the photo kind between the link and that result.
 */
package com.draretia.circle.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import android.widget.TextView;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.wms.micropattern.moduleidcard.activity.IdcardCameraActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import com.draretia.circle.common.NetConstant;

public class BankFinanceFragment extends Fragment{ 
	/**
	 * Photo kinds as the page sends them: the last character of the take-photo link. They are kept
	 * in currentType and passed to the page callbacks.
	 */
	public final static int PHOTO_TYPE_ID_CARD = 1;  //身份证
	public final static int PHOTO_TYPE_HANDCARD = 2; //手持照
	public final static int PHOTO_TYPE_BANK_CARD = 3; //银行卡
	static final int REQUEST_CODE_IDCARD_MAIN = 99;
	
	private Activity context; 
	private WebView webView;
	/**
	 * Request codes for startActivityForResult. They are a separate numbering from the PHOTO_TYPE
	 * values, so onActivityResult switches on these but tells the page currentType.
	 */
	private static final int TAG_FACE = 0;  //HOLDCARD
	private static final int TAG_IdCard = 1;
	private static final int TAG_BANK_ID = 2;
	/**
	 * Set just before a camera screen starts and read when its result arrives, so only one capture
	 * can be pending at a time.
	 */
	private int currentType = -1;  //当前照片类型
	/**
	 * 无数据展示
	 */
	private NoDataView noDataV;
	//判断用户是否已经开户
	private String isOpen = "-1";
	@ViewInject(R.id.tv_wifiStatus)
	private TextView  tv_wifiStatus;
	String imgFile;
	String photoType;
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_bank_html_layout,null);
		ViewUtils.inject(this, view);
		tv_wifiStatus.setVisibility(View.GONE);
		context = getActivity();   
		// Reset on every view creation so a recreated view may prompt for login again.
		loginShown = false;
		// Without login the WebView is never built, so webView and noDataV stay null; onDestroy
		// checks for that.
		if (MyApp.getInstance().getLoginStatus()) {
			init(view);
		}
		return view;
	}

	/**
	 * Ensures setUserVisibleHint and onActivityCreated, which may both fire for the same showing,
	 * open LoginActivity at most once.
	 */
	private boolean loginShown;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	     // isVisible() keeps the hint from starting LoginActivity before the fragment is attached
	     // and shown.
	     if(isVisibleToUser&&isVisible()&&!MyApp.getInstance().getLoginStatus()&&!loginShown){
	    	loginShown =true;
	    	Intent intent = new Intent(context,LoginActivity.class);
	 		intent.putExtra("bankFinanceFragment", true);
	 		startActivity(intent); 
	     }
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Covers the case where the fragment is already the visible tab when first created, so no
		// later hint change would arrive.
		if(getUserVisibleHint()&&!MyApp.getInstance().getLoginStatus()&&!loginShown){
			loginShown =true;
			Intent intent = new Intent(context,LoginActivity.class);
	 		intent.putExtra("bankFinanceFragment", true);
	 		startActivity(intent); 
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@SuppressLint("NewApi")
	private void init(View view) {
		noDataV = new NoDataView(view.findViewById(R.id.nodata));
		webView = (WebView) view.findViewById(R.id.webView);
		
		CookieManager cManager = CookieManager.getInstance();
		// The test is strictly greater than 21, so API 21 itself takes the plain accept-cookie
		// branch.
		if (Build.VERSION.SDK_INT>21) {//>5.0
			cManager.setAcceptThirdPartyCookies(webView, true);
		}else {
			cManager.setAcceptCookie(true); 
		}
		 
		WebSettings webSettings = webView.getSettings(); 
        // On API 19 and above this is overwritten by LOAD_CACHE_ELSE_NETWORK further down, so
        // NO_CACHE only holds on older devices.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); 
        //清除webView缓存
        webView.clearCache(true);
        webView.clearFormData();
        //设置支持javascript打开新窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true); 
		//设置此属性，可任意比例缩放
		webSettings.setUseWideViewPort(true); 
		//设置布局算法
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		//设置不显示缩放控制按钮
		webSettings.setDisplayZoomControls(false);
		//设置支持javascript
		webSettings.setJavaScriptEnabled(true);    
	    
		webSettings.setAllowFileAccess(true);   //支持文件读入接口
		//启动缩放按钮
		webSettings.setBuiltInZoomControls(true);
		//设置是否支持缩放（为true必须设置 WebSettings.setBuiltInZoomControls(true);）
		webSettings.setSupportZoom(true); 
		//设置是否加载图片  图片的加载是一个耗时的事，禁止webView加载图片，可以增加网页加载速度
		 webSettings.setBlockNetworkImage(false);
	     webSettings.setAppCacheEnabled(true);
	     webSettings.setLoadsImagesAutomatically(true);
	     // Exposes a Finish instance to page script under the name Phone.
	     webView.addJavascriptInterface(new Finish(), "Phone");
		if (Build.VERSION.SDK_INT >= 19) {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		 
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled in the WebView; the URL goes to whatever app handles
				// ACTION_VIEW for it.
				Intent intent = new Intent("android.intent.action.VIEW",
			                Uri.parse(url));
			    startActivity(intent); 

			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				if (url.startsWith("zxbank://direct.lorratia.com/carema/takePhoto/photoType/")) {
					view.stopLoading();
					// The type is the single last character, e.g. a link ending in "/3" gives 3
					// and opens the bank-card camera.
					String photoType = url.substring(url.length()-1, url.length());
					int type = Integer.parseInt(photoType);
					switch (type) {
					case PHOTO_TYPE_ID_CARD:
						//身份证照片
						currentType = PHOTO_TYPE_ID_CARD;    
						 Intent intent = new Intent(context, IdcardCameraActivity.class);
						 // The ID-card screen is read back through fixed file paths in
						 // onActivityResult rather than through the result Intent.
						 startActivityForResult(intent, TAG_IdCard);
						break;
						
					case PHOTO_TYPE_HANDCARD:
						//手持照片
						currentType = PHOTO_TYPE_HANDCARD;
						Intent intent2 = new Intent();
						intent2.putExtra("tag", TAG_FACE);
						intent2.setClass(context, CameraActivity.class);
						startActivityForResult(intent2, TAG_FACE);
						break;
						
					case PHOTO_TYPE_BANK_CARD:
						//银行卡照片
						currentType = PHOTO_TYPE_BANK_CARD;
						Intent intent3 = new Intent();
						intent3.putExtra("tag", TAG_BANK_ID);
						intent3.setClass(context, CameraActivity.class);
						startActivityForResult(intent3, TAG_BANK_ID);
						break;
						
					default:
						break;
					}  
				}else if(url.startsWith("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/")){
					// Everything after the prefix is the data to sign, passed through as is.
					final String signPreData = url.replace("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/", "");
					Map<String,String> parameters = new HashMap<String,String>();
					parameters.put("signPreData", signPreData);                                                                                     
					DoSecret dSecret = new DoSecret(BankFinanceFragment.this.getActivity(), parameters);
					dSecret.setSignInfo(new DoSecret.SignInfo() {
						
						@Override
						public void doSth(String signTime) {
								// The payload is the pre-data and the time DoSecret returns,
								// joined by a pipe, e.g. "abc" and "t1" give "abc|t1".
								String oriSignEncryptData ="" +signPreData + "|" + signTime;
								RequestParams rp = new RequestParams();
								rp.addBodyParameter("oriData", oriSignEncryptData);
								HttpUtils client = new HttpUtils();
								client.send(HttpRequest.HttpMethod.POST, NetConstant.ENCRYPT_PROTOCOL, rp, new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException arg0,
											String arg1) {
										// Script gets a JavaScript null on failure.
										webView.loadUrl("javascript:receiveSignEncryptData(null)");
									}

									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										String result = responseInfo.result;
										// The response is inserted unquoted, so the page receives
										// it as a JavaScript expression, such as a JSON object.
										webView.loadUrl("javascript:receiveSignEncryptData("+result+")");
									}
								});
							
						}
					});
					dSecret.doPost();
					
				}else if (url.equals("zxbank://direct.lorratia.com/dynamicExamination")) {
					
					CommonUtils.showToast(BankFinanceFragment.this.getActivity(), "活体认证");
					
					String data=null;
				    // Concatenating a null String yields the text null, so the page callback
				    // receives JavaScript null.
				    webView.loadUrl("javascript:receiveDynamicData("+data+")");
				}else if (url.equals("zxbank://direct.lorratia.com/videoAuthentication")) {
					
					CommonUtils.showToast(BankFinanceFragment.this.getActivity(), "视频认证");
					
					String video=null;
				    webView.loadUrl("javascript:receiveVideoData("+video+")");
				}else {
					//当点击网页中的链接，系统将会自动打开系自带的浏览器，所以要在代码中禁止系统自带的webview加载网页
					view.loadUrl(url);
				}
				
				// Returning true for every URL means the WebView never loads on its own; ordinary
				// links are loaded explicitly in the else branch so they stay in this view.
				return true;
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// The error placeholder is hidden and the page shown only once a page has fully
				// loaded.
				super.onPageFinished(view, url);
				noDataV.hide();
				webView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		  
		webView.setWebChromeClient(new WebChromeClient() {
			
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Returning false lets the WebView show its default alert dialog.
				return false;
			}
 
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}

			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {

				return super
						.onJsPrompt(view, url, message, defaultValue, result);
			}

			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {
				return super.onJsBeforeUnload(view, url, message, result);
			}

		});
		
		doPost();
	}
	 
	/**
	 * Fetches the BankAccount asynchronously and loads the start page in the callback, so the
	 * WebView stays blank until DoSecret answers.
	 */
	private void doPost() {
		DoSecret doSecret = new DoSecret(getActivity());
		doSecret.setOnSuccess(new DoSecret.OnSuccess() { 
			
			@Override 
			public void doSth(BankAccount bankAccount) { 
				// A null account is treated as a network failure: the status text and a toast are
				// shown and no page is loaded.
				if (bankAccount == null) {
					noDataV.hide();
					tv_wifiStatus.setVisibility(View.VISIBLE);
					CommonUtils.showToast(context, "连接失败,请检查网络或联系客服");
				}else {
					
					// The same query string, carrying thirdCor and encryptParameter, is appended
					// to whichever portal page is chosen.
					String common = "?thirdCor="+bankAccount.getThirdCor()+"&encryptParameter="+bankAccount.getEncryptParameter();
					// isOpen picks the page: "1" gives the account home, "-1" (its initial value)
					// the wallet, any other value the open-account prompt.
					if ("1".equals(isOpen)) {
						String url = bankAccount.getUrl()+"/i2dbank-portal4h/acctmanage/eAcctHome.jhtml";
						url +=common;
						webView.loadUrl(url);
					}else if ("-1".equals(isOpen)) {
						String url = bankAccount.getUrl()+"/i2dbank-portal4h/custom/wallet.jhtml"; 
						url +=common;  
						webView.loadUrl(url);
					}else{
						String url = bankAccount.getUrl() + "/i2dbank-portal4h/account/openAccountPrompt.jhtml"; 
						url +=common;
						webView.loadUrl(url);
					} 
				}
			}
		}); 
		doSecret.doPost(); 
	}
	
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				// Switches on the request code. The photo kind sent to the page comes from
				// currentType, not from this code.
				switch (requestCode) { 
				//手持照
				case TAG_FACE:
					// For the hand-held photo the result code is not checked; a non-empty img_path
					// extra is enough to proceed.
					if (data!=null) {  
						String path = data.getStringExtra("img_path");
						if (!TextUtils.isEmpty(path)) {
							new LoadImgDataTask(currentType, path).execute();
						}
					} 
					break;
				//身份证
				case TAG_IdCard:
					// The ID-card screen reports success only by result code; its two images are
					// read from fixed files on external storage.
					switch (resultCode) {
					case Activity.RESULT_OK:
						//获取二代证正反面照
						String cardFrontPath = Environment.getExternalStorageDirectory() + "/mp/faraccount/po_front.jpg";
						String cardBackPath = Environment.getExternalStorageDirectory() + "/mp/faraccount/ne_back.jpg";
						if (!TextUtils.isEmpty(cardFrontPath) && !TextUtils.isEmpty(cardBackPath)) {
							new LoadImgDataTask(currentType, cardFrontPath,cardBackPath).execute();
						}
						break;
					case Activity.RESULT_CANCELED:
						CommonUtils.showToast(context, "二代证检测取消");
						break;

					default:
						break;
					}
					break;
				//银行卡
				case TAG_BANK_ID:
					// Same handling as the hand-held photo; the path comes from the img_path
					// extra.
					if (data!=null) {  
						String path = data.getStringExtra("img_path");
						if (!TextUtils.isEmpty(path)) {
							new LoadImgDataTask(currentType, path).execute();
						}
					} 
					break;
				default: 
					break;
				}
			}
		  
				/**
				 * Reads one or two image files on a worker thread and delivers them to page script
				 * on the main thread. Which constructor is used decides whether path or
				 * frontPath/backPath are set.
				 */
				class LoadImgDataTask extends AsyncTask<String, Integer, Map<String,String>> {
					private int type;
					private String path;
					private String frontPath;
					private String backPath;
					/**
					 * 二代证需要的两个路径
					 * @param type
					 * @param frontPath
					 * @param backPath
					 */
					private LoadImgDataTask(int type,String frontPath,String backPath) {
						super();
						this.type = type;
						this.frontPath = frontPath;
						this.backPath = backPath;
					}

					/**
					 * 独立照片需要的照片路径
					 * @param type
					 * @param path
					 */
					private LoadImgDataTask(int type,String path) {
						super();
						this.type = type;
						this.path = path;
					}
					  
					@Override
					protected Map<String, String> doInBackground(String... params) {
						Map<String,String> result = new HashMap<String, String>();
						// The ID card needs both sides; other kinds use only path, under the
						// frontImage key.
						if (type == PHOTO_TYPE_ID_CARD) {
							String cardFrontBase64 = getBase64FromPath(frontPath);
							String cardBackBase64 = getBase64FromPath(backPath);
							//获得两个base64
							result.put("frontImgBase64", cardFrontBase64);
							result.put("backImgBase64", cardBackBase64);
							
						}else{
							String base64 = getBase64FromPath(path);
							result.put("frontImage", base64);
						}
						return result;
					}
					 
					/**
					 * 根据路径转换为base64字符串
					 * @return
					 */
					private String getBase64FromPath(String path) {
						// Stays null if any step throws, and the page then receives the text null
						// in place of image data.
						String base64 = null;
						FileInputStream in = null;
						try {
							 // The bytes read are those of the File returned by
							 // getThumbUploadPath, not necessarily the file at path itself.
							 File file =CommonUtils.getThumbUploadPath(path, getActivity());
							in = new FileInputStream(file);
							// The buffer is sized from the file length, so the whole file is
							// expected to fit in an int-sized array.
							byte[] data = new byte[(int)file.length()];
							in.read(data);
							// NO_WRAP keeps the output on one line so it can sit inside a
							// single-line javascript: URL.
							base64 = Base64.encodeToString(data, Base64.NO_WRAP);
						} catch (Exception e) {
							e.printStackTrace();
						}finally{
							if (in != null) {
								try {
									in.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
						return base64;
					}
					
					@Override
					protected void onPostExecute(Map<String, String> result) {
						super.onPostExecute(result);
						//根据type 发到前段值得处理
						if (type ==PHOTO_TYPE_ID_CARD) {
							// Base64 output has no quote characters, so each value fits inside the
							// single-quoted JavaScript arguments.
							webView.loadUrl("javascript:receiveImage('" + type + "','" + result.get("frontImgBase64") + "','" +result.get("backImgBase64")+"')");
						}else if (type == PHOTO_TYPE_HANDCARD) {
							//手持照
							webView.loadUrl("javascript:receiveFaceImage('" + type + "','" + result.get("frontImage")+"')");
						}else if (type == PHOTO_TYPE_BANK_CARD) {
							//银行卡
							webView.loadUrl("javascript:receiveBankImage('" + type + "','" + result.get("frontImage")+"')");
						}
					}
				}
   
			class Finish {
				@JavascriptInterface
				public void backToNative(String url)  {
				}
			}
			
			
			//webview的缓存清理
			@Override
			public void onDestroy() { 
				super.onDestroy();
				//关闭时，清除cookie
				CookieSyncManager.createInstance(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie(); 
				CookieSyncManager.getInstance().sync();
				
				// webView is only created when the user was logged in
				if (webView != null) {
					// Detaching the clients and turning off JavaScript stops page callbacks and
					// script from reaching this destroyed fragment.
					webView.setWebChromeClient(null);
					webView.setWebViewClient(null); 
					webView.getSettings().setJavaScriptEnabled(false); 
					webView.clearCache(true);
				}
			}
			
}
