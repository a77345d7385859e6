/*
 * Shows the merchant's profile, a grid of six extension entries and shortcut buttons that open
 * other screens. Login status is read once in onCreate, and while it is false every button tap and
 * grid tap opens LoginActivity instead. Each onResume, when logged in, runs getUserInfo, which
 * parses and caches the User and then fills the name and logo views. The collect-money button
 * posts an authentication query and picks a screen from the returned status. On respCode "-1",
 * both requests run DownloadUtils.secretLogin and call themselves again once it reports "success".
 */
package com.draretia.circle.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.AccountInfo;
import com.draretia.circle.entity.ExtendEntity;
import com.draretia.circle.entity.ResponseData;
import com.draretia.circle.entity.User;
import com.draretia.circle.entity.ZhifuEntity;
import com.draretia.circle.page.mine.AlarmListActivity;
import com.draretia.circle.page.mine.BusinessNotiActivity;
import com.draretia.circle.page.mine.CacheHelper;
import com.draretia.circle.page.mine.MyStoreActivity;
import com.draretia.circle.page.mine.PCSettingsActivity;
import com.draretia.circle.page.mine.RecommendInstallActivity;
import com.draretia.circle.page.mine.TousuFankuiActivity;
import com.draretia.circle.page.mine.UserInfoActivity;
import com.draretia.circle.page.mine.myaccount.AuthenFailActivity;
import com.draretia.circle.page.mine.myaccount.CollectMoneyActivity;
import com.draretia.circle.page.mine.myaccount.MyAccountActivity;
import com.draretia.circle.page.mine.myaccount.TenantAuthenActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.ScrolGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class PersonalCenterFragment extends Fragment implements AdapterView.OnItemClickListener {

	@ViewInject(R.id.user_img)
	private ImageView userImg;

	@ViewInject(R.id.user_name)
	private TextView username;

	@ViewInject(R.id.btn_getMoney)
	private RelativeLayout btn_getMoney;

	@ViewInject(R.id.pleaseLogIn)
	private TextView pleaseLogIn;

	@ViewInject(R.id.iv_noti)
	private ImageView iv_noti;// 新的业务提示

	@ViewInject(R.id.gridview)
	private ScrolGridView gridview;
	/**
	 * Order matters: onItemClick switches on grid position, so index 0 is the first entry added
	 * here and index 5 the last; reordering these entries changes which tap runs which action.
	 */
	private List<ExtendEntity> list = new ArrayList<ExtendEntity>();
	private CommonAdapter<ExtendEntity> adapter;

	/**
	 * Stays null until a getUserInfo reply with respCode "1" is parsed; onClick passes it to
	 * UserInfoActivity even when null, while the store case checks for null first.
	 */
	private User user;
	/**
	 * Set only in onCreate, so a login made elsewhere shows here only once the fragment is created
	 * again.
	 */
	private boolean islogin;

	private Activity mContext;

	/**
	 * Resolved once and shown as a toast for the grid entries at positions 0, 1, 3 and 5.
	 */
	private String functionDeve;

	@Override
	public void onResume() {
		super.onResume();
		if(islogin){
			pleaseLogIn.setText(R.string.personal_info);
			getUserInfo();
		}else{
			pleaseLogIn.setText(getString(R.string.please_login_in));
		}
		// The status branches in isAuthen start a screen without re-enabling the button, so coming
		// back to this fragment is what makes it tappable again.
		btn_getMoney.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.islogin = MyApp.getInstance().getLoginStatus();
		this.functionDeve = getString(R.string.function_develeping);
		mContext = getActivity();

		// 我的扩展
		list.clear();
		list.add(new ExtendEntity("会员", "中心", R.drawable.my_vip));
		list.add(new ExtendEntity("我的", "评价", R.drawable.my_pingjia));
		list.add(new ExtendEntity("意见", "反馈", R.drawable.wenda));
		list.add(new ExtendEntity("我的", "分享", R.drawable.my_fenxiang));
		list.add(new ExtendEntity("推荐", "安装", R.drawable.my_anzhuang));
		list.add(new ExtendEntity("联系", "我们", R.drawable.my_lianxi));
		// convert binds each entry's two text halves and its icon resource into one reused item
		// view.
		adapter = new CommonAdapter<ExtendEntity>(mContext, list, R.layout.pc_extend_layout_item) {

			@Override
			public void convert(ViewHolder helper, ExtendEntity item) {
				helper.setText(R.id.before, item.getBefore());
				helper.setText(R.id.after, item.getAfter());
				helper.setImageResource(R.id.tubiao, item.getTubiao());
			}
		};
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the root's layout params are not resolved against the
		// container; the lint warning for this is suppressed above.
		View view = inflater.inflate(R.layout.fragment_personal_center, null);
		// Fills every @ViewInject field and wires the @OnClick method; it must run before the grid
		// is used, or gridview is still null.
		ViewUtils.inject(this, view);
		
		// 设置我的扩展
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		return view;
	}

	@OnClick({ R.id.user_info_layout, R.id.pleaseLogIn, R.id.btn_getMoney, R.id.tv_mystore, R.id.tv_myAccount,
			R.id.iv_noti, R.id.alarm_msg, R.id.settings_btn })
	public void onClick(View v) {

		// When logged out, any of the listed views leads to login, whatever its id.
		if (!islogin) {
			this.startActivity(new Intent(mContext, LoginActivity.class));
		} else {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.user_info_layout:// 个人信息
			case R.id.pleaseLogIn:
				intent.setClass(mContext, UserInfoActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
				break;

			case R.id.btn_getMoney:// 我要收款
				// Disabled before the request so that repeated taps cannot send parallel
				// authentication queries.
				btn_getMoney.setEnabled(false);
				isAuthen();
				break;

			case R.id.tv_mystore:// 我的店铺
				intent.setClass(mContext, MyStoreActivity.class);
				if (user != null)
					intent.putExtra("memberId", user.getMemberId());
				startActivity(intent);
				break;

			case R.id.tv_myAccount:// 我的账户
				startActivity(new Intent(mContext, MyAccountActivity.class));
				break;

			case R.id.iv_noti:
				startActivity(new Intent(mContext, BusinessNotiActivity.class));
				break;

			case R.id.alarm_msg:
				startActivity(new Intent(mContext, AlarmListActivity.class));
				break;

			case R.id.settings_btn:
				startActivity(new Intent(mContext, PCSettingsActivity.class));
				break;

			default:
				break;
			}
		}
	}

	private void isAuthen() {
		String url = NetConstant.IS_AUTHEN;
		RequestParams params = new RequestParams();
		// The only body parameter sent is "version" with value "0".
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(mContext);
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				CommonUtils.showToast(mContext, "请检查网络或联系客服");
				btn_getMoney.setEnabled(true);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					ResponseData<ZhifuEntity> data = ResponseData.fromJson(responseInfo.result, ZhifuEntity.class);
					String respCode = data.getRespCode();
					// respCode "1" carries a ZhifuEntity whose status picks the screen: 2 opens
					// collecting money, 1 the authentication form and 3 the failure page.
					if ("1".equals(respCode)) {
						ZhifuEntity pay = data.getDataResult();
						AccountInfo accountInfo = pay.getAccountInfo();
						int status = pay.getStatus();
						int editStatus = pay.getEditStatus();
						String authInfo = pay.getAuthInfo();

						// A status other than 1, 2 or 3 starts nothing, and the button stays
						// disabled until the next onResume.
						if (status == 2) {// 2=已加入
							startActivity(new Intent(mContext, CollectMoneyActivity.class));
						} else if (status == 1) {// 1=待加入
							Intent intent = new Intent(mContext, TenantAuthenActivity.class);
							intent.putExtra("accountInfo", accountInfo);
							intent.putExtra("editStatus", editStatus);
							startActivity(intent);
						} else if (status == 3) {// 3=加入失败
							Intent intent = new Intent(mContext, AuthenFailActivity.class);
							intent.putExtra("accountInfo", accountInfo);
							intent.putExtra("editStatus", editStatus);
							intent.putExtra("authInfo", authInfo);
							startActivity(intent);
						}
					} else if ("-1".equals(respCode)) {// 重新登录后重试
						// The button stays disabled while the silent login runs; if it does not
						// report "success", nothing re-enables it before onResume.
						DownloadUtils.secretLogin(mContext, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String isSuccess) {
								if ("success".equals(isSuccess)) {
									isAuthen();
								}
							}
						});
					} else {
						btn_getMoney.setEnabled(true);
						CommonUtils.showToast(mContext, data.getRespMsg());
					}

				} catch (Exception e) {
					CommonUtils.showToast(mContext, "请检查网络或联系客服");
					btn_getMoney.setEnabled(true);
				}
			}

		});

	}

	private void getUserInfo() {
		String url = NetConstant.URL_GET_USER_INFO;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(getActivity());
		httpUtils.send(HttpRequest.HttpMethod.POST, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// On network failure the views are redrawn from whatever user a previous call
				// loaded; if none has loaded, setUserInfo does nothing.
				setUserInfo();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// getString throws when respCode is missing; the catch below only prints the
					// trace, so the views stay unchanged.
					String respCode = jsonObject.getString("respCode");
					if ("1".equals(respCode)) {
						String json = jsonObject.getJSONObject("dataResult").toString();
						user = GsonUtil.jsonToBean(json, User.class);
						// The parsed user is also stored in the CacheHelper singleton before the
						// views are updated.
						CacheHelper.getInstance().setUser(user);
						setUserInfo();
					} else if ("-1".equals(respCode)) {
						// An expired session is refreshed silently, then the profile is fetched
						// again; any other code is ignored.
						DownloadUtils.secretLogin(mContext, new DownloadUtils.OnSecretSuccess() {

							@Override
							public void secretSuccess(String isSuccess) {
								if ("success".equals(isSuccess))
									getUserInfo();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setUserInfo() {

		if (user != null) {
			// Reads merchant_name straight from the User field rather than through a getter.
			username.setText(user.merchant_name);
			// A logo is loaded only when the URL is non-empty; otherwise the image view keeps what
			// it already shows.
			if (!TextUtils.isEmpty(user.logo)) {
				ImageLoader.getInstance().displayImage(user.logo, userImg, ImageLoaderUtils.forLogoImg());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The same login guard as onClick, so logged-out users reach no grid action.
		if (!islogin) {
			this.startActivity(new Intent(mContext, LoginActivity.class));
		} else {
			// Position 2 opens feedback and 4 opens recommend-install; the other four positions
			// show the in-development toast.
			switch (position) {
			case 0:
				CommonUtils.showToast(mContext, functionDeve);
				break;

			case 1:
				CommonUtils.showToast(mContext, functionDeve);
				break;

			case 2:// 意见反馈
				startActivity(new Intent(getActivity(), TousuFankuiActivity.class));
				break;

			case 3:
				CommonUtils.showToast(mContext, functionDeve);
				break;

			case 4:// 推荐安装
				startActivity(new Intent(mContext, RecommendInstallActivity.class));
				break;

			case 5:
				CommonUtils.showToast(mContext, functionDeve);
				break;
			}
		}
	}
}
