/*
 * Builds the property-management home tab: a two-page swipeable banner of service icons, and a
 * short list of payment records fetched from the server. onCreate builds the list adapter over one
 * shared list. onCreateView injects the views, binds that list, then calls initData to set the
 * banner pages and a page listener, and then initView to assign the two page dots that listener
 * toggles. onResume empties the list and, only when logged in, calls getPayList to refill it with
 * the first three records. Icon taps, the more button and record taps all open other screens, and
 * icon taps and the more button first check login.
 */
package com.draretia.circle.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.adapter.MygridviewAdapter;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Icon;
import com.draretia.circle.entity.PayEntity;
import com.draretia.circle.library.banner.CBViewHolderCreator;
import com.draretia.circle.library.banner.ConvenientBanner;
import com.draretia.circle.library.banner.WorkHolderView;
import com.draretia.circle.page.property.GoodsActivity;
import com.draretia.circle.page.property.GoodsListActivity;
import com.draretia.circle.page.property.NoticeListActivity;
import com.draretia.circle.page.property.ZXApplyListActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.IntentUtil;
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

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

/**
 * 物管首页页面 Property
 */

public class PropertyFragment extends Fragment {
/**
 * Filled by ViewUtils.inject in onCreateView, so it stays null until then; initData reads it and
 * must run after injection.
 */
@ViewInject(R.id.convenientBanner)
private ConvenientBanner convenientBanner;

    /**
     * First banner page: eight service icons, rebuilt by initData and also wrapped by mgAdapter1
     * in initView.
     */
    private List<Icon> iconlist1 = new ArrayList<>();
    /**
     * Second banner page: four service icons followed by four entries with drawable -1 and an
     * empty label, giving it eight entries like iconlist1.
     */
    private List<Icon> iconlist2 = new ArrayList<>();

    /**
     * Page dots whose selected state follows the current banner page; assigned in initView and
     * read by the page listener set in initData.
     */
    private ImageView iv_one;
    private ImageView iv_two;
    /**
     * Each grid adapter wraps the same list object the banner uses for that page, so both see
     * whatever initData put there.
     */
    private MygridviewAdapter mgAdapter1;
    private MygridviewAdapter mgAdapter2;
    private Activity activity;
    private GridView gv_one = null;
    private GridView gv_two = null;
    /**
     * Row list of payment records, injected from the fragment layout and bound to adapter in
     * onCreateView.
     */
    @ViewInject(R.id.jiaofei) private ListView jiaView;
    private CommonAdapter<PayEntity> adapter;
    /**
     * Shared by adapter, the row click listener (indexed by row position) and getPayList (which
     * appends); onResume clears it each time.
     */
    private List<PayEntity> list;
    /**
     * Formats with two fixed decimals and at least one integer digit, e.g. 5 gives "5.00" and
     * 0.456 gives "0.46".
     */
    private DecimalFormat df;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        df = new DecimalFormat("######0.00");
        activity = getActivity();
        list = new ArrayList<>();
        // The adapter holds the same list object, so changing list and then calling
        // notifyDataSetChanged redraws the rows.
        adapter = new CommonAdapter<PayEntity>(activity, list, R.layout.linear_item_pay) {
            @Override
            public void convert(ViewHolder helper, PayEntity item) {
                helper.setText(R.id.tv_date, item.getMonthBelong());
                helper.setText(R.id.tv_store, item.getStoreName());
                // Amount shown with a yuan sign, e.g. 12.5 becomes "¥12.50".
                helper.setText(R.id.tv_money, "¥" + df.format(item.getAmount()));
                int status = item.getStatus();
                // Status 1 and 2 each pick a different status image; any other status sets no
                // image in this method.
                if (status == 1) {
                    helper.setImageResource(R.id.iv_status, R.drawable.gj_jiaofei_btn3);
                } else if (status == 2){
                    helper.setImageResource(R.id.iv_status, R.drawable.gj_jiaofei_btn4);
                }
            }
        };
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the view is attached by the fragment machinery after this
        // method returns.
        View view = inflater.inflate(R.layout.fragment_pp_layout, null);
        // Must run before jiaView is used below and before initData touches convenientBanner,
        // since both fields are null until injected.
        ViewUtils.inject(this, view);
        jiaView.setAdapter(adapter);
        jiaView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, GoodsActivity.class);
                // The row position indexes list directly; the cast requires PayEntity to be
                // Serializable, or it throws ClassCastException.
                intent.putExtra("bean", (Serializable) list.get(position));
                startActivity(intent);
            }
        });
        // initData fills the icon lists and binds the banner. initView then assigns iv_one and
        // iv_two, which the page listener set in initData reads only when a page changes.
        initData();
        initView(view, inflater);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both branches clear first because getPayList only appends; without the clear, each
        // resume would add the same records again. A logged-out user sees an empty list.
        if (MyApp.getInstance().getLoginStatus()) {
            list.clear();
            adapter.notifyDataSetChanged();
            getPayList();
        } else {
            list.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @OnClick({ R.id.jiao_more })
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.jiao_more:
                // The more button opens the login screen instead of the goods list when no user is
                // logged in.
                boolean loginStatus = MyApp.getInstance().getLoginStatus();
                if (!loginStatus) {
                    intent = new Intent(activity, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                intent = new Intent(activity, GoodsListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    // 获取缴费列表
    private void getPayList() {
        // Posts pageNo 1 and pageSize 3, so at most the first three records are requested for this
        // preview list.
        String url = NetConstant.GET_PAY_LIST;
        RequestParams params = new RequestParams();
        params.addBodyParameter("pageNo", "1");
        params.addBodyParameter("pageSize", "3");
        HttpUtils httpUtils = XutilsHttpClient.getInstance(activity);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // respCode "1" parses dataResult into PayEntity objects and appends them,
                    // while a null or empty result adds nothing. Any other code, a parse exception
                    // or a network failure leaves list as it is.
                    JSONObject jb = new JSONObject(responseInfo.result);
                    String respCode = jb.getString("respCode");
                    if ("1".equals(respCode)) {
                        String json = jb.getJSONArray("dataResult").toString();
                        List<PayEntity> listsub = GsonUtil.jsonToList(json, new TypeToken<List<PayEntity>>() {}.getType());
                        if (listsub != null && listsub.size() > 0) {
                            list.addAll(listsub);
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("-1".equals(respCode)) {
                        // Response code "-1" triggers a secret login; the request is sent again
                        // only when that login reports "success".
                        DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
                            @Override
                            public void secretSuccess(String loginStatus) {
                                if ("success".equals(loginStatus)) {
                                    getPayList();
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


    /**
     * Clearing first keeps repeated calls (one per onCreateView) from duplicating icons in the two
     * page lists.
     */
    private void initData() {
        iconlist1.clear();
        iconlist2.clear();
        iconlist1.add( new Icon(R.drawable.gj_jiaofei, "缴费") );
        iconlist1.add(new Icon(R.drawable.gj_baoxiu, "设施报修"));
        iconlist1.add(new Icon(R.drawable.gj_zhuangxiu, "装修申请"));
        iconlist1.add(new Icon(R.drawable.gj_qingjia, "开铺请假"));
        iconlist1.add(new Icon(R.drawable.gj_tousu, "投诉服务"));
        iconlist1.add(new Icon(R.drawable.gj_cheliang, "停车管理"));
        iconlist1.add(new Icon(R.drawable.gj_zulin, "租赁服务"));
        iconlist1.add(new Icon(R.drawable.gj_zhaoshang, "招商服务"));
        iconlist2.add(new Icon(R.drawable.gj_tuiguang, "推广服务"));
        iconlist2.add(new Icon(R.drawable.gj_youchang, "有偿服务"));
        iconlist2.add(new Icon(R.drawable.gj_tongzhi, "书面通知"));
        iconlist2.add(new Icon(R.drawable.gj_wuliu, "广大物流"));
        // Drawable -1 matches no case in the click switch below, so tapping these entries does
        // nothing once logged in.
        iconlist2.add(new Icon(-1,""));
        iconlist2.add(new Icon(-1,""));
        iconlist2.add(new Icon(-1,""));
        iconlist2.add(new Icon(-1,""));
        // One inner list per banner page, in page order: index 0 is the first page and index 1 the
        // second.
        List<List<Icon>> listGrid = new ArrayList<>();
        listGrid.add(iconlist1);
        listGrid.add(iconlist2);
        // The banner creates one holder per page; its click callback receives the drawable id of
        // the tapped icon, which serves as the routing key below.
        convenientBanner.setPages(new CBViewHolderCreator<WorkHolderView>() {
            @Override
            public WorkHolderView createHolder() {
                return new WorkHolderView(new WorkHolderView.OnGridClick() {
                    @Override
                    public void onclick(int drawableId) {
                        Intent intent = null;
                        // Every icon tap, including the empty entries, opens the login screen
                        // while logged out.
                        if (!MyApp.getInstance().getLoginStatus()) {
                            intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                            return;
                        }
                        // Routes on the icon's drawable id: ten icons open ZXApplyListActivity,
                        // GoodsListActivity or NoticeListActivity, gj_wuliu shows a toast, and -1
                        // matches nothing.
                        switch (drawableId) {
                            case R.drawable.gj_jiaofei:
                                IntentUtil.start_activity(activity, GoodsListActivity.class);
                                break;
                            case R.drawable.gj_baoxiu:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                // The title extra repeats the label of the tapped icon, e.g.
                                // gj_baoxiu passes "设施报修".
                                intent.putExtra("title", "设施报修");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_zhuangxiu:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                intent.putExtra("title", "装修申请");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_qingjia:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                intent.putExtra("title", "开铺请假");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_tousu:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                intent.putExtra("title", "投诉服务");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_cheliang:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                intent.putExtra("title", "停车管理");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_zulin:
                                intent = new Intent(activity, ZXApplyListActivity.class);
                                intent.putExtra("title", "租赁服务");
                                startActivity(intent);
                                break;
                            case R.drawable.gj_zhaoshang:
                                // Passes the title through IntentUtil as a name-value pair under
                                // the same "title" key used by the direct Intent cases above.
                                IntentUtil.start_activity(activity, ZXApplyListActivity.class , new BasicNameValuePair("title", "招商服务"));
                                break;
                            case R.drawable.gj_tuiguang:
                                IntentUtil.start_activity(activity, ZXApplyListActivity.class , new BasicNameValuePair("title", "推广服务"));
                                break;
                            case R.drawable.gj_youchang:
                                IntentUtil.start_activity(activity, ZXApplyListActivity.class , new BasicNameValuePair("title", "有偿服务"));
                                break;
                            case R.drawable.gj_tongzhi:
                                IntentUtil.start_activity(activity, NoticeListActivity.class);
                                break;
                            case R.drawable.gj_wuliu:
                                // This icon opens no screen; it only shows the function_develeping
                                // string as a toast.
                                CommonUtils.showToast(activity , getString(R.string.function_develeping));
                                break;
                        }
                    }
                });
            }
        },listGrid)
                .setPageIndicator(new int[]{R.drawable.a_check_no, R.drawable.a_check_yes});

        convenientBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 selects the first dot, and any other position selects the second.
                // With looping turned off below, the banner has only positions 0 and 1.
                if(position==0){
                    iv_one.setSelected(true);
                    iv_two.setSelected(false);
                }else{
                    iv_one.setSelected(false);
                    iv_two.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        //设置可以点击
        convenientBanner.setCanTouch(true);
        //设置不可以循环
        convenientBanner.setCanLoop(false);
        //隐藏底部point
        convenientBanner.setPointViewVisible(false);

    }

    /**
     * 初始化页面指示点和功能宫格
     * @param v
     * @param inflater
     */
    private void initView(View v , LayoutInflater inflater) {
        // Assigned after initData has set the listener, which is fine because the listener reads
        // these only on a page change.
        iv_one = (ImageView) v.findViewById(R.id.iv_one);
        iv_two = (ImageView) v.findViewById(R.id.iv_two);
        // Marks the first dot selected, matching the banner's start on page 0.
        iv_one.setSelected(true);

        // grid one
        mgAdapter1 = new MygridviewAdapter(activity, iconlist1);
        // Each grid is inflated from its own layout with no parent and gets an adapter over the
        // matching icon list.
        View v1 = inflater.inflate(R.layout.viewpager_one, null);
        gv_one = (GridView) v1.findViewById(R.id.gv_one);
        gv_one.setAdapter(mgAdapter1);

        // grid two
        mgAdapter2 = new MygridviewAdapter(activity, iconlist2);
        View v2 = inflater.inflate(R.layout.viewpager_two, null);
        gv_two = (GridView) v2.findViewById(R.id.gv_two);
        gv_two.setAdapter(mgAdapter2);

    }

}
