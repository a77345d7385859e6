/*
 * Hosts a web page in a WebView and bridges its JavaScript to native capture and signing features.
 * The page asks for work by navigating to custom-scheme URLs. shouldOverrideUrlLoading catches
 * these and either launches a camera activity, starts a signing request, or answers at once by
 * calling a JavaScript function through loadUrl. Camera results return in onActivityResult, which
 * hands the image paths to LoadImgDataTask. That task Base64-encodes the images off the main
 * thread and passes them back to the page in onPostExecute. currentType is the shared state that
 * links the page's request to the later result.
 */
package com.draretia.circle.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.example.mpidfacerecog_gz.CameraActivity;
import com.draretia.circle.R;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.util.CommonUtils;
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

public class LorraTiaFragment extends Fragment {
	
	/**
	 * 身份证
	 */
	public static final int PHOTO_TYPE_ID_CARD = 1;
	
	/**
	 * 活体认证
	 */
	public static final int PHOTO_TYPE_HANDCARD = 2;
	
	/**
	 * 银行卡
	 */
	public static final int PHOTO_TYPE_BANK_CARD = 3;
	
	private WebView webView;
	
	private ProgressDialog dialog;
	
	/**
	 * Photo type of the latest capture request from the page, and -1 until the page asks for one.
	 * onActivityResult passes it to LoadImgDataTask, so it must be set before the camera activity
	 * starts.
	 */
	private int currentType = -1;
	
	/**
	 * Request codes for startActivityForResult, which onActivityResult switches on. TAG_FACE and
	 * TAG_BANK_ID are also sent to CameraActivity as the "tag" extra.
	 */
	private static final int TAG_FACE = 0;
	
	private static final int TAG_IdCard = 1;
	
	private static final int TAG_BANK_ID = 2;
	
	/**
	 * Stays true until the first progress report of 50 or more, so the dialog is dismissed at most
	 * once.
	 */
	private boolean stop = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web_layout, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because initWebView reads getView(), which is only
		// available after onCreateView has returned.
		initWebView();
	}
	
	@SuppressLint("NewApi") private void initWebView() {
		webView = (WebView) getView().findViewById(R.id.webView);
		
		CookieManager cManager = CookieManager.getInstance();
		
		// Above API level 21, third-party cookies are allowed for this WebView; older levels only
		// get the global accept flag.
		if (android.os.Build.VERSION.SDK_INT > 21) {
			cManager.setAcceptThirdPartyCookies(webView, true);
		} else {
			cManager.setAcceptCookie(true);
		}
		
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setDisplayZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setBlockNetworkImage(false);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		
		// From API 19 on, cached content is used whenever it exists, even if expired, and the
		// network only when nothing is cached.
		if (Build.VERSION.SDK_INT >= 19) {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 缓存数据的处理
		}
		
		// Downloads are not handled in the WebView; the URL goes to whichever app handles
		// ACTION_VIEW for it.
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				LogUtils.e("没有执行吧" + url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			
			// Always returns true, so every navigation is consumed here. Matching URLs are routed
			// to native code, and all others are loaded into the same WebView by hand.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				LogUtils.e(url);
			    
				/*---==============调用照相和录像接口开始=============---*/
				if (url.startsWith("zxbank://direct.lorratia.com/carema/takePhoto/photoType/")) {
					//停止加载url
					view.stopLoading();
					// The photo type is only the last character of the URL, so only one-digit
					// types can be expressed. For example ".../photoType/3" gives 3, which opens
					// the bank card camera. Types other than 1 to 3 do nothing.
					String photoType = url.substring(url.length()-1,url.length());
					int type = Integer.parseInt(photoType);
					switch (type) {
					case PHOTO_TYPE_ID_CARD:
						currentType = PHOTO_TYPE_ID_CARD;
						//身份证
						Intent intent = new Intent(getActivity(),IdcardCameraActivity.class);
						// The result comes back under TAG_IdCard, where the images are read from
						// fixed file paths rather than from the returned Intent.
						startActivityForResult(intent, TAG_IdCard);
						break;
					case PHOTO_TYPE_HANDCARD:
						currentType = PHOTO_TYPE_HANDCARD;
						//活体检测
						intent = new Intent(); 
						intent.putExtra("tag", TAG_FACE); 
						intent.setClass(getActivity(), CameraActivity.class);
						startActivityForResult(intent, TAG_FACE);
						break;
					case PHOTO_TYPE_BANK_CARD:
						currentType = PHOTO_TYPE_BANK_CARD;
						//银行卡
						intent = new Intent(); 
						intent.putExtra("tag", TAG_BANK_ID); 
						intent.setClass(getActivity(), CameraActivity.class);
						startActivityForResult(intent, TAG_BANK_ID);
						break;
					default:
						break;
					} 
				}/*---==============调用照相和录像接口结束=============---*/
				
				
				/*---==============调用签名接口开始=============---*/
				else if (url.startsWith("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/")) {
					LogUtils.e("url_transferto" + url);
					// Removes every occurrence of the prefix, leaving the data to sign as it
					// stands, with no URL decoding.
					final String signPreData = url.replace("zxbank://direct.lorratia.com/sign/getEncryptData/signPreData/", "");
					Map<String, String> parameters = new HashMap<String, String>();
					
					parameters.put("signPreData", signPreData);
					DoSecret dSecret = new DoSecret(getActivity(), parameters);
					// The HTTP request is only made inside this callback, once DoSecret supplies
					// signTime, so the callback has to be set before doPost runs.
					dSecret.setSignInfo(new DoSecret.SignInfo() {

						@Override
						public void doSth(String signTime) {
							// Joins the data and the time with a pipe; for example "abc" and "123"
							// give "abc|123".
							final String oriSignEncryptData = signPreData + "|" + signTime;
							
							RequestParams rp = new RequestParams();
							rp.addBodyParameter("oriData", oriSignEncryptData);
							
							HttpUtils client = new HttpUtils();
							
							client.send(HttpRequest.HttpMethod.POST, NetConstant.ENCRYPT_PROTOCOL, rp, new RequestCallBack<String>() {

								@Override
								public void onFailure(HttpException error,
										String message) {
									LogUtils.e(message);
									// Failure reaches the page as receiveSignEncryptData called
									// with a JavaScript null.
									webView.loadUrl("javascript:receiveSignEncryptData(null)");
								}

								@Override
								public void onSuccess(ResponseInfo<String> result) {
									String dst = result.result;
									LogUtils.e(dst);
									// The response body goes into the call unquoted, so the page
									// reads it as a JavaScript expression, such as an object
									// literal.
									webView.loadUrl("javascript:receiveSignEncryptData" + "(" + dst + ")");
								}

							});
						}
					});
					
					dSecret.doPost();
				}
				/*---==============调用签名接口结束=============---*/
				/*---==============调用活体认证接口开始=============---*/
				else if (url.equals("zxbank://direct.lorratia.com/dynamicExamination")) {
					//活体认证
					CommonUtils.showToast(getActivity(), "活体认证");
					// Joining a null String gives the text "null", so the page always receives
					// receiveDynamicData(null).
					String data = null;
					webView.loadUrl("javascript:receiveDynamicData" + "(" + data + ")");
				}
				/*---==============调用活体认证接口结束=============---*/
				
				/*---==============调用视频认证接口开始=============---*/
				else if (url.equals("zxbank://direct.lorratia.com/videoAuthentication")) {
					//视频认证
					CommonUtils.showToast(getActivity(), "视频认证");
					// As with the dynamic data case, this always produces receiveVideoData(null).
					String video = null;
					webView.loadUrl("javascript:receiveVideoData" + "(" + video + ")");
				}/*---==============调用视频认证接口结束=============---*/
				else {
					view.loadUrl(url);
				}
				
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Dismisses the dialog the first time loading reaches 50 percent; later pages
				// leave it alone because stop stays false.
				if(stop&&progress>=50){
					if(dialog!=null){
						dialog.dismiss();
					}
					stop=false;
				}
				super.onProgressChanged(view, progress);
			}
		});
	}
	
	
	/**
	 * Moves one capture result off the main thread: doInBackground encodes the image files, and
	 * onPostExecute passes them to the page. Face and bank card use the one-path constructor; the
	 * ID card uses the front/back constructor.
	 */
	class LoadImgDataTask extends AsyncTask<String, Integer, Map<String, String>>{
		
		private int type;
		
		private String path;
		
		private String frontPath;
		
		private String backPath;
		
		private LoadImgDataTask(int type,String path){
			this.type = type;
			this.path = path;
		}
		
		private LoadImgDataTask(int type,String frontPath,String backPath){
			this.type = type;
			this.frontPath = frontPath;
			this.backPath = backPath;
		}
		
		@Override
		protected Map<String, String> doInBackground(String... params) {
			
			Map<String, String> result = new HashMap<String, String>();
			
			// The ID card result has front and back images; every other type has one image, stored
			// under frontImage.
			if (type == PHOTO_TYPE_ID_CARD) {
				
				String frontImgBase64 = getBase64FromPath(frontPath);
				String backImgBase64 = getBase64FromPath(backPath);
				
				result.put("frontImgBase64", frontImgBase64);
				result.put("backImgBase64", backImgBase64);
				
			} else {
				String frontImgBase64 = getBase64FromPath(path);
				result.put("frontImage", frontImgBase64);
			}
			
			return result;
		}
		
		/**
		 * 通过文件路径获取图片的base64
		 */
		private String getBase64FromPath(String path){
		    String base64 = null;
		    FileInputStream in = null;
		    try
		    {
		    	// Reads the file that CommonUtils.getThumbUploadPath returns for the path, not the
		    	// path itself.
		    	File file = CommonUtils.getThumbUploadPath(path, getActivity());
		        LogUtils.e("filesize" + CommonUtils.formatFileSize(file));
		        in = new FileInputStream(file);
		        // The buffer is sized to the file length. NO_WRAP keeps the Base64 on one line,
		        // which matters because onPostExecute places it inside a quoted JavaScript string.
		        byte[] bytes = new byte[(int) file.length()];
		        in.read(bytes);
		        base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
		    }
		    catch (Exception e)
		    {
		        // On any failure the method returns null, which reaches the page as the text
		        // 'null' inside the quotes.
		        e.printStackTrace();
		    }
		    finally
		    {
		        try
		        {
		            if (in != null)
		            {
		                in.close();
		            }
		        }
		        catch (Exception e)
		        {
		            e.printStackTrace();
		        }
		    }
		    return base64;
		}
		
		
		@Override
		protected void onPostExecute(Map<String, String> result) {
			super.onPostExecute(result);	
			
			// Each type calls a different JavaScript function, passing the type and the Base64
			// strings as single-quoted arguments; for example, type 3 gives
			// receiveBankImage('3','...').
			if(type==PHOTO_TYPE_ID_CARD){
				//回调方式
				webView.loadUrl("javascript:receiveImage('"+type+"','"+result.get("frontImgBase64") + "','"+result.get("backImgBase64")+"')");
			}else if(type==PHOTO_TYPE_HANDCARD){
				//回调方式
				webView.loadUrl("javascript:receiveFaceImage('"+type+"','"+result.get("frontImage")+"')");
			}else if(type==PHOTO_TYPE_BANK_CARD){
				//回调方式
				webView.loadUrl("javascript:receiveBankImage('"+type+"','"+result.get("frontImage")+"')");
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code. The face and bank card cases read the path from the
		// "img_path" extra and skip the task when it is missing or empty; the ID card case ignores
		// data.
		switch (requestCode) {
		case TAG_FACE:
			//活体检测
			if(data!=null){
				String imgPath = data.getStringExtra("img_path");
				if(!TextUtils.isEmpty(imgPath)){
					new LoadImgDataTask(currentType, imgPath).execute();
				}
			}
			break;
		case TAG_IdCard:
			//身份证
			switch(resultCode)
			 {      		
 				case Activity.RESULT_OK:
 			  		// Both sides of the ID card are read from fixed files under external storage,
 			  		// which the ID card camera activity is relied on to have written.
 			  		String positiveIDpath = Environment.getExternalStorageDirectory() + "/mp/faraccount/po_front.jpg";
 			  		String negativeIDpath = Environment.getExternalStorageDirectory() + "/mp/faraccount/ne_back.jpg";
 			  		
 			  		if(!TextUtils.isEmpty(positiveIDpath) && !TextUtils.isEmpty(negativeIDpath)){
 			  			new LoadImgDataTask(currentType, positiveIDpath, negativeIDpath).execute();
 			  		}
 			  		break;
 				// Other result codes end here with no feedback to the user or the page.
 				case Activity.RESULT_CANCELED:
 					Toast.makeText(getActivity(), "二代证检测取消", Toast.LENGTH_SHORT).show();
 					break;
	         }
			break;
		case TAG_BANK_ID:
			//银行卡
			if(data!=null){
				String imgPath = data.getStringExtra("img_path");
				if(!TextUtils.isEmpty(imgPath)){
					new LoadImgDataTask(currentType, imgPath).execute();
				}
			}
			break;
		}
	}
}
