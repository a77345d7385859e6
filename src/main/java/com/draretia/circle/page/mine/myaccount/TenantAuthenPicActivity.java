/*
 * Collects a merchant's bank account details and six images (a logo and five document photos),
 * then sends them with the text fields handed over in the Intent as one multipart POST that either
 * saves a draft or submits for review. onCreate reads the optional AccountInfo and editStatus and
 * fills the form from them. It also starts an async bank-list fetch whose result restores the
 * saved bank choice. Tapping an image stores its slot number in index and opens a camera/gallery
 * chooser; onActivityResult passes the picture to setBm, which fills the File field for that slot.
 * Save and submit show a progress dialog and disable both buttons before submitAndSave runs, which
 * must undo that state on each early return. A province/city wheel dialog, built on data inherited
 * from ProvinceBaseActivity, fills the bank region text as "province-city".
 */
package com.draretia.circle.page.mine.myaccount;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.ProvinceBaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AccountInfo;
import com.draretia.circle.entity.BankEntity;
import com.draretia.circle.library.takepicture.Bimp;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * Also serves as the click listener for the two dialogs' own views, which init and prePopup wire
 * to this by hand.
 */
public class TenantAuthenPicActivity extends ProvinceBaseActivity implements View.OnClickListener, OnWheelChangedListener{
	// 头像
	@ViewInject(R.id.iv_logo)
	private ImageView iv_logo;
	// 账户类型
	@ViewInject(R.id.spinner)
	private Spinner spinner;
	// 开户名
	@ViewInject(R.id.et_accountName)
	private EditText et_accountName;
	// 银行账号
	@ViewInject(R.id.et_bankAccount)
	private EditText et_bankAccount;
	// 开户行
	@ViewInject(R.id.bank_spinner)
	private Spinner bank_spinner;
	// 开户地区
	@ViewInject(R.id.tv_bankProvince)
	private TextView tv_bankProvince;
	// 身份证正面、反面、手持
	@ViewInject(R.id.iv_idCardFront)
	private ImageView iv_idCardFront;
	@ViewInject(R.id.iv_idCardBack)
	private ImageView iv_idCardBack;
	@ViewInject(R.id.iv_idCardHand)
	private ImageView iv_idCardHand;
	// 银行卡正面、营业执照
	@ViewInject(R.id.iv_bankCardFront)
	private ImageView iv_bankCardFront;
	@ViewInject(R.id.iv_license)
	private ImageView iv_license;
	// 提交、保存
	@ViewInject(R.id.btn_submit)
	private TextView btn_submit;
	@ViewInject(R.id.btn_save)
	private TextView btn_save;
	//身份证正面、反面、手持
	@ViewInject(R.id.tv_idCardFront)
	private TextView tv_idCardFront;
	@ViewInject(R.id.tv_idCardBack)
	private TextView tv_idCardBack;
	@ViewInject(R.id.tv_idCardHand)
	private TextView tv_idCardHand;
	//银行卡正面、营业执照
	@ViewInject(R.id.tv_bankCardFront)
	private TextView tv_bankCardFront;
	@ViewInject(R.id.tv_license)
	private TextView tv_license;
	
	/**
	 * Camera/gallery chooser shared by all six image slots; which slot gets the picture is decided
	 * by index, not by the dialog.
	 */
	private AlertDialog dialog;
	/**
	 * Region picker built once in prePopup; showing it again keeps the wheels where the user left
	 * them.
	 */
	private AlertDialog provinceDialog;
	/**
	 * Values read once from the Intent in onCreate and sent as query parameters on every save and
	 * submit.
	 */
	private String merchantName;
	private String legalPerson;
	private String idCard;
	private String areaId;
	private String storeNum;
	private String address;
	private String mobile;
	/**
	 * Saved account, null for a first entry. When present it pre-fills the form, selects the
	 * update URL if it has an id, and lets submit pass an image slot with no new pick whenever the
	 * matching image URL in it is non-empty.
	 */
	private AccountInfo info;
	/**
	 * Defaults to 1; the value 2 turns the screen read-only in onCreate.
	 */
	private int editStatus;
	
	/**
	 * Each stays null until a picture is picked for its slot; only non-null ones are attached to
	 * the request, so images already held in info are not sent again.
	 */
	private File logoFile;
	private File frontBmFile;
	private File backBmFile;
	private File handBmFile;
	private File bankFrontBmFile;
	private File licenseBmFile;
	/**
	 * Slot for the next picked picture: 0 logo, 1 ID front, 2 ID back, 3 hand-held ID, 4 bank
	 * card, 5 license. Set in onClick before the chooser opens and read in setBm once the result
	 * comes back.
	 */
	private int index;

	/**
	 * The two loaders differ only in the image shown when a download fails: one for the logo, the
	 * other for the document photos.
	 */
	private BitmapUtils logoUtils;
	private BitmapUtils bitmapUtils;
	/**
	 * Failure message for the request in flight, chosen in submitAndSave so the async callbacks
	 * show the save or submit wording.
	 */
	private String toast;
	/**
	 * Created anew in onClick before each submitAndSave call; the callbacks dismiss whichever one
	 * is current.
	 */
	private ProgressDialog pd;
	/**
	 * Set to this in onCreate; callbacks use it as the context for toasts and for starting the
	 * finish screen.
	 */
	public static BaseActivity activity;
	private CommonAdapter<BankEntity> bankAdapter;
	private List<BankEntity> banklist;
	private WheelView mViewProvince;
	private WheelView mViewCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tenant_authen_pic);
		ViewUtils.inject(this);
		activity = this;
		Intent intent = getIntent();
		info = (AccountInfo) intent.getSerializableExtra("accountInfo");
		editStatus = intent.getIntExtra("editStatus", 1);
		init();
		prePopup();
		merchantName = intent.getStringExtra("merchantName");
		legalPerson = intent.getStringExtra("legalPerson");
		idCard = intent.getStringExtra("idCard");
		areaId = intent.getStringExtra("areaId");
		storeNum = intent.getStringExtra("storeNum");
		address = intent.getStringExtra("address");
		mobile = intent.getStringExtra("mobile");

		// The adapter is attached before getBankList so its callback can append into the same
		// banklist and just notify. The list starts empty, so a position in the fetched list
		// equals the spinner position.
		banklist = new ArrayList<BankEntity>();
		bankAdapter = new CommonAdapter<BankEntity>(this, banklist,R.layout.spinner_item1) {
			@Override
			public void convert(ViewHolder helper, BankEntity item) {
				helper.setText(R.id.text_item1, item.getBankName());
			}
		};
		bank_spinner.setAdapter(bankAdapter);
		getBankList();
		
		// 账户类型
		List<String> list = new ArrayList<String>();
		list.add("个体");
        list.add("企业");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_item1, list);
		spinner.setAdapter(adapter);
		logoUtils = new BitmapUtils(this);
		bitmapUtils = new BitmapUtils(this);
		logoUtils.configDefaultLoadFailedImage(R.drawable.myzh_photo);//下载失败的时候
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.myzh_photo2);
		// Any accountType other than 1 or 2 leaves the spinner on its first entry. The bank is not
		// selected here because the list has not loaded yet; getBankList does that.
		if(info!=null){			
			if(info.getAccountType()==1){
				spinner.setSelection(0);
			}else if(info.getAccountType()==2){
				spinner.setSelection(1);
			}
			logoUtils.display(iv_logo, info.getLogoImg());
			bitmapUtils.display(iv_idCardFront, info.getIdCardImg1());
			bitmapUtils.display(iv_idCardBack, info.getIdCardImg2());
			bitmapUtils.display(iv_idCardHand, info.getIdCardImg3());
			bitmapUtils.display(iv_bankCardFront, info.getBankAccountImg());
			bitmapUtils.display(iv_license, info.getLicenseImg());
			if(!TextUtils.isEmpty(info.getAccountName())){
				et_accountName.setText(info.getAccountName());
				et_accountName.setSelection(info.getAccountName().length());
			}
			et_bankAccount.setText(info.getBankAccount());
			if(!TextUtils.isEmpty(info.getBankProvince())){
				tv_bankProvince.setText(info.getBankProvince()+"-"+info.getBankCity());
			}
		}
		// Hiding buttonLayout and disabling each input means neither the chooser nor the region
		// dialog can be opened, so the fields stay as loaded.
		if(editStatus==2){
			findViewById(R.id.buttonLayout).setVisibility(View.GONE);
			spinner.setEnabled(false);
			iv_logo.setEnabled(false);
			et_accountName.setEnabled(false);
			et_bankAccount.setEnabled(false);
			bank_spinner.setEnabled(false);
			tv_bankProvince.setEnabled(false);
			iv_idCardFront.setEnabled(false);
			iv_idCardBack.setEnabled(false);
			iv_idCardHand.setEnabled(false);
			iv_bankCardFront.setEnabled(false);
			iv_license.setEnabled(false);
		}
	}

	/**
	 * Builds the image-source chooser and sets the five upload hints; Html.fromHtml turns each <br
	 * /> into a line break so every hint spans two lines.
	 */
	private void init() {
		//拍摄、从相册选择
		View showView = View.inflate(this, R.layout.custom_dialog, null);
		dialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).create();
		showView.findViewById(R.id.tv_camera).setOnClickListener(this);
		showView.findViewById(R.id.tv_gallery).setOnClickListener(this);
		dialog.setView(showView);
		
		//上传提示文字
		String text1 = "<html><body>请上传负责人<br />身份证（正面）</body></html>";
		String text2 = "<html><body>请上传负责人<br />身份证（背面）</body></html>";
		String text3 = "<html><body>请上传负责人<br />手持身份证</body></html>";
		String text4 = "<html><body>请上传银行卡<br />（正面）</body></html>";
		String text5 = "<html><body>请上传营业<br />执照</body></html>";
		tv_idCardFront.setText(Html.fromHtml(text1));
		tv_idCardBack.setText(Html.fromHtml(text2));
		tv_idCardHand.setText(Html.fromHtml(text3));
		tv_bankCardFront.setText(Html.fromHtml(text4));
		tv_license.setText(Html.fromHtml(text5));
	}

	/**
	 * Posts version=0 and expects JSON with a dataResult array parsed into BankEntity items. On
	 * success it appends them, refreshes the spinner and, if info exists, selects the first bank
	 * whose id equals info's bank code, e.g. a match at index 3 calls setSelection(3). Network
	 * failures are ignored and parse failures only logged, so the spinner stays empty and
	 * submitAndSave then stops with the empty-bank toast.
	 */
	private void getBankList() {
		String url = NetConstant.BANK_LIST;
		RequestParams params = new RequestParams();
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						try {
							JSONObject jb = new JSONObject(arg0.result);
							String data = jb.getJSONArray("dataResult").toString();
							List<BankEntity> list = GsonUtil.jsonToList(data, new TypeToken<List<BankEntity>>() {}.getType());
							banklist.addAll(list);
							bankAdapter.notifyDataSetChanged();
							if(info!=null){
								for(int i = 0;i<list.size();i++){
									if(list.get(i).getId().equals(info.getBankCode())){
										bank_spinner.setSelection(i);
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Expects the caller to have shown pd and disabled both buttons; each early return dismisses
	 * pd, re-enables the buttons and toasts the reason. isSubmit true runs full validation and
	 * sends commitType 2; false checks only the bank and sends commitType 1.
	 */
	private void submitAndSave(final boolean isSubmit) {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("merchantName", merchantName);
		params.addQueryStringParameter("legalPerson", legalPerson);
		params.addQueryStringParameter("idCard", idCard);
		params.addQueryStringParameter("areaId", areaId);
		params.addQueryStringParameter("storeNum", storeNum);
		params.addQueryStringParameter("address", address);
		params.addQueryStringParameter("mobile", mobile);
		// Reads the label text back and maps it to the server code; any other label sends no
		// accountType.
		String accountType = (String) spinner.getSelectedItem();
		if("个体".equals(accountType)){
			params.addQueryStringParameter("accountType", "1");
		}else if("企业".equals(accountType)){
			params.addQueryStringParameter("accountType", "2");
		}
		// Checked before the save/submit split, so a draft cannot be saved without a bank either;
		// the selection is null when the bank list never loaded.
		BankEntity selectedBean=(BankEntity) bank_spinner.getSelectedItem();
		if(selectedBean==null){
			pd.dismiss();
			btn_save.setEnabled(true);
			btn_submit.setEnabled(true);
			CommonUtils.showToast(activity, "开户银行不能为空");
			return;
		}
		params.addQueryStringParameter("bankCode", selectedBean.getId());
		String accountName = et_accountName.getText().toString();
		String bankAccount = et_bankAccount.getText().toString();
		String provinceAndCity = tv_bankProvince.getText().toString();
		String url = null;
		if(isSubmit){
			toast = "提交失败";
			params.addQueryStringParameter("commitType", "2");
		}else{
			toast = "保存失败";
			params.addQueryStringParameter("commitType", "1");
		}
		// No info, or info with an empty id, creates a new record; otherwise the update URL is
		// used with accountId, e.g. info id "17" sends accountId=17.
		if((info==null)||(info!=null&&TextUtils.isEmpty(info.getId()))){
			url = NetConstant.DATA_SUBMISSION;
		}else{
			url = NetConstant.DATA_UPDATE;
			params.addQueryStringParameter("accountId", info.getId());
		}
		// Checks run in this order: logo, account name, account number, region, ID front, ID back,
		// hand-held ID, bank card, license; only the first gap is reported. An image slot passes
		// if a file was picked now or info already holds a non-empty URL for it.
		if(isSubmit){
			if(logoFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传头像");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getLogoImg())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传头像");
					return;
				}
			}
			if(TextUtils.isEmpty(accountName)){
				pd.dismiss();
				btn_save.setEnabled(true);
				btn_submit.setEnabled(true);
				CommonUtils.showToast(this, "请输入开户名");
				return;
			}
			if(TextUtils.isEmpty(bankAccount)){
				pd.dismiss();
				btn_save.setEnabled(true);
				btn_submit.setEnabled(true);
				CommonUtils.showToast(this, "请输入银行账号");
				return;
			}
			if(TextUtils.isEmpty(provinceAndCity)){
				pd.dismiss();
				btn_save.setEnabled(true);
				btn_submit.setEnabled(true);
				CommonUtils.showToast(this, "请输入开户地区");
				return;
			}
			if(frontBmFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人身份证（正面）");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getIdCardImg1())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人身份证（正面）");
					return;
				}
			}
			if(backBmFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人身份证（背面）");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getIdCardImg2())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人身份证（背面）");
					return;
				}
			}
			if(handBmFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人手持身份证");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getIdCardImg3())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传负责人手持身份证");
					return;
				}
			}
			if(bankFrontBmFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传银行卡（正面）");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getBankAccountImg())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传银行卡（正面）");
					return;
				}
			}
			if(licenseBmFile==null){
				if(info==null){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传营业执照");
					return;
				}else if(info!=null&&TextUtils.isEmpty(info.getLicenseImg())){
					pd.dismiss();
					btn_save.setEnabled(true);
					btn_submit.setEnabled(true);
					CommonUtils.showToast(this, "请上传营业执照");
					return;
				}
			}
		}
		// On save these go out unchecked, so a draft may carry empty name and account values.
		params.addQueryStringParameter("bankAccount", bankAccount);
		params.addQueryStringParameter("accountName", accountName);
		params.addQueryStringParameter("version", "0");
		// The region text written by the confirm button, e.g. "A-B", is split at '-' into province
		// A and city B; an empty region sends neither parameter.
		if(!TextUtils.isEmpty(provinceAndCity)){
			String province = provinceAndCity.split("-")[0];
			String city = provinceAndCity.split("-")[1];
			params.addQueryStringParameter("bankProvince", province);
			params.addQueryStringParameter("bankCity", city);
		}
		
		// Only pictures picked during this screen's life are attached as multipart files, each
		// under its own server field name.
		if(logoFile!=null)params.addBodyParameter("logoImg", logoFile);
		if(frontBmFile!=null)params.addBodyParameter("idCardImg1", frontBmFile);
		if(backBmFile!=null)params.addBodyParameter("idCardImg2", backBmFile);
		if(handBmFile!=null)params.addBodyParameter("idCardImg3", handBmFile);
		if(bankFrontBmFile!=null)params.addBodyParameter("bankAccountImg", bankFrontBmFile);
		if(licenseBmFile!=null)params.addBodyParameter("licenceImg", licenseBmFile);
		
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// Network failure: undo the busy state and show the save or submit failure
						// text held in toast.
						pd.dismiss();
						btn_save.setEnabled(true);
						btn_submit.setEnabled(true);
						CommonUtils.showToast(activity, toast);
					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						// The dialog goes away as soon as any response arrives, before the body is
						// parsed.
						pd.dismiss();
						try {
							JSONObject jb = new JSONObject(arg0.result);
							String respCode = jb.getString("respCode");
							String respMsg = jb.getString("respMsg");
							// respCode "1" is success: submit shows the server message and opens
							// the finish screen; save closes this and the earlier screens.
							if("1".equals(respCode)){
								if(isSubmit){
									CommonUtils.showToast(activity, respMsg);
									startActivity(new Intent(activity, TenantAuthenFinishActivity.class));
								}else{
									CommonUtils.showMyToast(activity, "保存成功！");
									// After a save, this screen and the earlier authentication
									// screens are closed. AuthenFailActivity is closed only if it
									// is open.
									// TenantAuthenActivity is not there when only this screen was
									// restored after the process was killed.
									if(TenantAuthenActivity.activity!=null)TenantAuthenActivity.activity.finish();
									activity.finish();
									if(AuthenFailActivity.activity!=null)AuthenFailActivity.activity.finish();
									finish();
								}
							}else if("-1".equals(respCode)){
								DownloadUtils.secretLogin(activity,new DownloadUtils.OnSecretSuccess() {
									@Override
									public void secretSuccess(String status) {
										if("success".equals(status)){
											submitAndSave(isSubmit);
										}else{
											btn_save.setEnabled(true);
											btn_submit.setEnabled(true);
										}
									}
								});
							}else{
								// Any other code is a server-side rejection; the server's own
								// message is shown.
								btn_save.setEnabled(true);
								btn_submit.setEnabled(true);
								CommonUtils.showToast(activity, respMsg);
							}
						} catch (Exception e) {
							// Unparseable response: treated like a network failure with the
							// generic text from toast.
							btn_save.setEnabled(true);
							btn_submit.setEnabled(true);
							CommonUtils.showToast(activity, toast);
						}
					}
				});
	}

	@Override
	@OnClick({ R.id.iv_logo, R.id.iv_idCardFront, R.id.iv_idCardBack,
			R.id.iv_idCardHand, R.id.iv_bankCardFront, R.id.iv_license,
			R.id.btn_save, R.id.back, R.id.btn_submit,R.id.tv_bankProvince, R.id.tv_camera })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Opens the region wheels at their current positions.
		case R.id.tv_bankProvince:
			provinceDialog.show();
			break;
		case R.id.btn_save:
			// Both buttons are disabled before the request so another tap cannot start a second
			// one until a callback re-enables them. Touching outside only closes the dialog;
			// nothing here stops the request.
			pd = ProgressDialog.show(TenantAuthenPicActivity.this, "", "正在提交……");
			pd.setCanceledOnTouchOutside(true);//点击会取消dialog  
			btn_submit.setEnabled(false);
			btn_save.setEnabled(false);
			submitAndSave(false);
			break;
		case R.id.btn_submit:
			pd = ProgressDialog.show(TenantAuthenPicActivity.this, "", "正在提交……");
			pd.setCanceledOnTouchOutside(true);//点击会取消dialog  
			btn_submit.setEnabled(false);
			btn_save.setEnabled(false);
			submitAndSave(true);
			break;
		case R.id.iv_logo:
			// index must be set before the chooser opens because the result handler has no other
			// way to know the slot.
			index = 0;
			dialog.show();
			break;
		case R.id.iv_idCardFront:
			index = 1;
			dialog.show();
			break;
		case R.id.iv_idCardBack:
			index = 2;
			dialog.show();
			break;
		case R.id.iv_idCardHand:
			index = 3;
			dialog.show();
			break;
		case R.id.iv_bankCardFront:
			index = 4;
			dialog.show();
			break;
		case R.id.iv_license:
			index = 5;
			dialog.show();
			break;
		case R.id.tv_camera:
			dialog.dismiss();
			// The camera writes the full photo to a fixed file that onActivityResult reads back
			// under request code 2, so both paths must match; each capture overwrites the last.
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//调用摄像头
			File file = new File(Environment.getExternalStorageDirectory(),"/Circle/head.jpg");
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));	//保存到sd上
			startActivityForResult(i, 2);
			break;
		case R.id.tv_gallery:
			dialog.dismiss();
			// Request code 1; the returned content URI is turned into a file path by
			// getRealFilePath inside setBm.
			Intent local = new Intent(Intent.ACTION_PICK, null);//跳转到图库
            local.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(local, 1);
			break;
		case R.id.tv_confirm:
			// Writes the names the wheels last reported as "province-city", the exact form
			// submitAndSave splits at '-'.
			tv_bankProvince.setText(mCurrentProviceName+"-"+mCurrentCityName);
			provinceDialog.dismiss();
			break;
		}
	}
	
	/**
	 * Resolves the URI to a path, then for the slot in index stores a File from
	 * Bimp.compressImageFromFile for upload and shows a bitmap from Bimp.revitionImageSize. An
	 * index outside 0 to 5 leaves every slot unchanged.
	 */
	private void setBm(Uri uri){//保存图片
		String file=getRealFilePath(uri);					// 获得图片的真实路径
		Bitmap bm=Bimp.revitionImageSize(file);
		switch (index) {
		case 0:
			logoFile=Bimp.compressImageFromFile(file);
			iv_logo.setImageBitmap(bm);							//显示图片
			break;
		case 1:
			frontBmFile=Bimp.compressImageFromFile(file);
			iv_idCardFront.setImageBitmap(bm);							//显示图片
			break;
		case 2:
			backBmFile=Bimp.compressImageFromFile(file);
			iv_logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv_idCardBack.setImageBitmap(bm);								//显示图片
			break;
		case 3:
			handBmFile=Bimp.compressImageFromFile(file);
			iv_idCardHand.setImageBitmap(bm);
			break;
		case 4:
			bankFrontBmFile=Bimp.compressImageFromFile(file);
			iv_bankCardFront.setImageBitmap(bm);
			break;
		case 5:
			licenseBmFile=Bimp.compressImageFromFile(file);
			iv_license.setImageBitmap(bm);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes end in setBm, which targets the slot chosen before the chooser
		// opened.
		switch(requestCode){
		case 1:
			// Gallery result: the picked picture's URI is in data; a null data intent is skipped.
			if(data!=null)setBm(data.getData());
			break;
		case 2: 
			// A cancelled camera wrote nothing, so the slot keeps what it had.
			if(resultCode!=RESULT_OK)break;
			// Same fixed path the camera intent was told to write to.
			File temp = new File(Environment.getExternalStorageDirectory()+"/Circle/head.jpg");
			setBm(Uri.fromFile(temp));
			break;
		}
	}
	
	/**
	 * 获得图片的真实路径。
	 */
	public String getRealFilePath(Uri uri) {
		// File URIs and URIs without a scheme use their path directly; content URIs are queried
		// for the DATA column of the first row. A null URI, another scheme, no cursor, no row or
		// no such column all return null.
		String data = null;
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme == null)
				data = uri.getPath();
			else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				data = uri.getPath();
			} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
						if (index > -1) {
							data = cursor.getString(index);
						}
					}
					// Closed whether or not a row was found.
					cursor.close();
				}
			}
		}
		return data;
	}
	
	/**
	 * Builds the region dialog once; the confirm button routes to onClick's tv_confirm case and
	 * both wheels report changes to onChanged.
	 */
	@SuppressLint("NewApi")
	private void prePopup() {
		View showView = View.inflate(this, R.layout.popup_province_layout, null);
		provinceDialog = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).create();
		provinceDialog.setTitle("开户地区");
		showView.findViewById(R.id.tv_confirm).setOnClickListener(this);
		mViewProvince = (WheelView) showView.findViewById(R.id.id_province);
		mViewCity = (WheelView) showView.findViewById(R.id.id_city);

		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		setUpData();
		provinceDialog.setView(showView);
		provinceDialog.setCancelable(true);
	}
	
	/**
	 * A province change reloads the city wheel; a city change only refreshes the current city
	 * name.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mViewProvince) {
			updateCities();
		} else if (wheel == mViewCity) {
			updateAreas();
		}
	}
	/**
	 * 设置省市的初始化数据
	 */
	private void setUpData() {
		// initProvinceDatas fills the inherited province data, so it must run before the adapter
		// is built. Calling updateCities at the end sets the current names, so confirming without
		// scrolling still yields a valid "province-city".
		initProvinceDatas();
		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
				mProvinceDatas));
		// 设置可见条目数量
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		updateCities();
		updateAreas();
	}

	private void updateAreas() {
		// Takes the city at the city wheel's position within the current province's array and
		// records it as mCurrentCityName.
		int pCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		String[] areas = mDistrictDatasMap.get(mCurrentCityName);

		if (areas == null) {
			areas = new String[] { "" };
		}
	}

	/**
	 * Takes the province at the wheel position, loads its cities into the city wheel and refreshes
	 * the city name. A province with no city array gets a single empty entry.
	 */
	private void updateCities() {
		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		if (cities == null) {
			cities = new String[] { "" };
		}
		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Resetting to the first city keeps the position inside the new array, e.g. city 5 under
		// the previous province when the new one has only 3 cities.
		mViewCity.setCurrentItem(0);
		updateAreas();
	}
}
