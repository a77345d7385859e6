/*
 * Shows one payment bill, received as a PayEntity under the "bean" extra, fetches its line items
 * and totals from the pay-detail endpoint, and starts the bank payment flow. onCreate fills the
 * header labels and switches between the paid and unpaid layouts. It then calls getData, which
 * posts the paymentId and stores the reply in the shared payDetailEntity before filling the total,
 * tenant and payment-way labels and the item list. The pay button reads payDetailEntity to decide
 * whether paying is allowed. It then queries the account through DoSecret and either offers to
 * open an account or opens GZRCBankPayActivity; a RESULT_OK reply to request code 5 closes this
 * screen.
 */
package com.draretia.circle.page.property;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BasePayActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.DoSecret;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.BankAccount;
import com.draretia.circle.entity.Order;
import com.draretia.circle.entity.PayDetailEntity;
import com.draretia.circle.entity.PayEntity;
import com.draretia.circle.library.dialog.AlertView;
import com.draretia.circle.library.dialog.OnItemClickListener;
import com.draretia.circle.page.ebank.OpenAccountActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.ScrolListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.unionpay.UPPayAssistEx;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class GoodsActivity extends BasePayActivity {
	@ViewInject(R.id.tv_storeNum)
	private TextView tv_storeNum;
	@ViewInject(R.id.tv_pay_status)
	private TextView tv_pay_status;
	@ViewInject(R.id.tv_pay_way)
	private TextView tv_pay_way;
	@ViewInject(R.id.tv_pay_month)
	private TextView tv_pay_month;
	@ViewInject(R.id.tv_yuanDangZhu)
	private TextView tv_yuanDangZhu;
	@ViewInject(R.id.tv_pay_date)
	private TextView tv_pay_date;

	@ViewInject(R.id.tv_sum)
	private TextView tv_sum;

	@ViewInject(R.id.cancel)
	private TextView cancel;

	@ViewInject(R.id.goToPay)
	private TextView goToPay;
	@ViewInject(R.id.tv_payNotice)
	private TextView tv_payNotice;

	@ViewInject(R.id.paylistview)
	private ScrolListView paylv;
	/**
	 * Bill passed in by the list under "bean"; onCreate dereferences it right away, so the extra
	 * has to be present.
	 */
	private PayEntity entity;
	/**
	 * Backing list for the item adapter; only getData fills it, and only with items whose amount
	 * isn't zero.
	 */
	private List<Order> list;
	private CommonAdapter<Order> adapter;
	/**
	 * Detail reply from getData; it stays null until a reply with respCode "1" arrives, and click
	 * reads it for the canPay check and the total amount.
	 */
	private PayDetailEntity payDetailEntity;
	/**
	 * Two-decimal pattern used for the total: 12.5 formats as "12.50" and 0.5 as "0.50".
	 */
	private DecimalFormat df;
	/**
	 * Kept as a field so the sheet's own item listener can dismiss it.
	 */
	private AlertView alertView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_detail);
		ViewUtils.inject(this);
		df = new DecimalFormat("##0.00");
		entity = (PayEntity) getIntent().getSerializableExtra("bean");
		// The label prefix is five characters, so offset 5 hands CommonUtils.change only the
		// mall-store value with the grey color; the month label below uses the same offset for the
		// same reason.
		String text = "店铺名称：" + entity.getMall() + "-"
				+ entity.getStoreName();
		tv_storeNum.setText(CommonUtils
				.change(text, 5, text.length(), "#7F7F7F"));
		String date = "所属月份：" + entity.getMonthBelong();
		tv_pay_month.setText(CommonUtils.change(date, 5, date.length(),
				"#767676"));

		// Status 2 is treated as paid: the notice link and both buttons are hidden and the pay
		// date is shown. Any other status hides the payment-way and date rows instead.
		if (2 == entity.getStatus()) {
			tv_payNotice.setVisibility(View.GONE);
			goToPay.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			String payDate = "缴费日期：" + entity.getTime();
			tv_pay_date.setText(CommonUtils.change(payDate, 5, payDate.length(),
					"#FE6769"));
			// Offsets 3 to 6 cover the three characters after "状态：", that is, the status word
			// itself.
			tv_pay_status.setText(CommonUtils.change("状态：已缴费", 3, 6, "#FE6769"));
		} else {

			tv_pay_way.setVisibility(View.GONE);
			tv_pay_date.setVisibility(View.GONE);
			tv_pay_status.setText(CommonUtils.change("状态：未缴费", 3, 6, "#FE6769"));
		}
		// The adapter starts over an empty list; getData appends the items later and calls
		// notifyDataSetChanged.
		list = new ArrayList<Order>();
		adapter = new CommonAdapter<Order>(this, list,
				R.layout.good_layout_item) {

			@Override
			public void convert(ViewHolder helper, Order item) {
				helper.setText(R.id.tv_name, item.getItemName());
				helper.setText(R.id.tv_num, item.getQuantityName());
				helper.setText(R.id.tv_money, "¥ " + item.getAmount());
			}
		};
		paylv.setAdapter(adapter);
		// Called last because the reply handler needs entity, df and the adapter already set up.
		getData();
	}

	@Override
	public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
		// Passes the transaction number tn and the mode to the UnionPay plugin, with both middle
		// arguments null.
		UPPayAssistEx.startPay(activity, null, null, tn, mode);
	}

	@Override
	public void verify(String dataOrg, String sign, String mMode) {
	}

	@OnClick({ R.id.back, R.id.cancel, R.id.goToPay, R.id.tv_payNotice })
	public void click(View v) {
		switch (v.getId()) {
		// No break here: cancel falls through to back, so both close the screen.
		case R.id.cancel:

		case R.id.back:
			finish();
			break;
		

		case R.id.tv_payNotice:
			startActivity(new Intent(this, NoticeOfPaymentActivity.class));
			break;
			
		case R.id.goToPay:
			// Payment is blocked only when the loaded detail reports canPay 0. The toast names the
			// earliest unpaid month; for example, earliestMonth 3 asks the user to pay month 3's
			// fees first.
			if(payDetailEntity!=null&&payDetailEntity.getCanPay()==0){
				String msg="请您先支付"+payDetailEntity.getEarliestMonth()+"月所欠费用";
				CommonUtils.showMyToast(this, msg);
			}else{
				alertView = new AlertView("支付方式选择", null, "取消", null,
						new String[] { "广州农商银行e账通支付" }, this,
						AlertView.Style.ActionSheet, new OnItemClickListener() {

							@Override
							public void onItemClick(Object o, int position) {
								// Position 0 is the sheet's only option, the e-account payment.
								if (position == 0) {
									alertView.dismiss();
									DoSecret doSecret = new DoSecret(activity);
									doSecret.setOnSuccess(new DoSecret.OnSuccess() {
										// A null bankAccount means the query failed. Status "1"
										// leads to a prompt that opens OpenAccountActivity with
										// flag "0", and status "2" opens the payment screen; any
										// other status does nothing.
										public void doSth(BankAccount bankAccount) {
											if (bankAccount == null) {
												CommonUtils.showToast(activity,
														"连接失败,请检查网络或联系客服");
											} else if ("1".equals(bankAccount
													.getStatus())) {
												AlertDialog.Builder builder = new AlertDialog.Builder(
														activity);
												builder.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Intent intent = new Intent(
																		activity,
																		OpenAccountActivity.class);
																intent.putExtra(
																		"flag",
																		"0");
																startActivity(intent);
															}
														});
												builder.setNegativeButton("取消",
														null);
												builder.setTitle("您还没有e账通，现在开通？");
												builder.setCancelable(true);
												builder.show();

											} else if ("2"
													.equals(bankAccount
															.getStatus())) {
												Intent intent = new Intent(activity,GZRCBankPayActivity.class);
												intent.putExtra("paymentId", entity.getPaymentId());
												// The amount is sent as a string built with + ""
												// from getTotalAmount, not through df.
												intent.putExtra("totalAmount", payDetailEntity.getTotalAmount()+"");
												// Request code 5 is the one onActivityResult checks.
												startActivityForResult(intent, 5);
											}
										}
									});
									doSecret.doPost();
								}
							}
						});
				alertView.setCancelable(true);
				alertView.show();
			}

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the payment screen closes this detail. That returns to
		// GoodsListActivity, whose onResume reloads from page 1 so the new status shows.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			finish();
		}
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("paymentId", entity.getPaymentId());
		// version is always sent as "0".
		params.addBodyParameter("version", "0");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(this);
		httpUtils.send(
				HttpRequest.HttpMethod.POST,
				NetConstant.PAY_DETAIL,
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jb = new JSONObject(responseInfo.result);
							String respCode = jb.getString("respCode");
							if ("1".equals(respCode)) {
								String json = jb.getJSONObject("dataResult")
										.toString();
								payDetailEntity = GsonUtil.jsonToBean(json,
										PayDetailEntity.class);
								// Offset 3 skips "合计：", so the highlighted part is "¥ " plus the
								// formatted total, for example "¥ 12.50".
								String sumCount = "合计：¥ " + df.format(payDetailEntity.getTotalAmount());
								tv_sum.setText(CommonUtils.change(sumCount, 3,
										sumCount.length(), "#FE6769"));
								String oriTenant = "原档主："
										+ payDetailEntity.getTenantry();
								tv_yuanDangZhu.setText(CommonUtils.change(
										oriTenant, 4, oriTenant.length(),
										"#767676"));
								String payWay = "支付方式："
										+ payDetailEntity.getPaymentWay();
								tv_pay_way.setText(CommonUtils.change(payWay,
										4, payWay.length(), "#767676"));
								
								// Items are appended without clearing list first; a repeat of
								// getData happens only after a "-1" reply, which added nothing.
								List<Order> items=payDetailEntity.getItems();
								for(int i=0;i<items.size();i++){
									if(0.00!=items.get(i).getAmount()){//金额为0的项目不加入list
										list.add(items.get(i));
									}
								}
								adapter.notifyDataSetChanged();
							}else if("-1".equals(respCode)){
								// respCode "-1" triggers DownloadUtils.secretLogin, and only a
								// "success" login status repeats getData; any other code or status
								// leaves the screen unchanged.
								DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
									
									@Override
									public void secretSuccess(String loginStatus) {
										if("success".equals(loginStatus)){
											getData();
										}
									}
								});
							} 
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
}
