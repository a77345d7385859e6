/*
 * Builds a home screen from a scrolling message line, a weather icon and text, an advert banner
 * and short notification and news lists, with a grid of entry buttons. onCreateView injects the
 * views and creates the two list adapters. It then shows the stored push message and cached
 * weather, fetches fresh weather only when the cache is over an hour old, and sends three POST
 * requests whose callbacks fill the lists or show empty placeholders. Weather alarms and push text
 * share one StringBuilder that is shown in the message line. EventBus registration spans onCreate
 * to onDestroy, and each MSG_PUSH_UPDATED event appends the latest push again.
 */
package com.draretia.circle.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.draretia.circle.LoginActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.GetMessage;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.dao.WeatherIconDao;
import com.draretia.circle.entity.News;
import com.draretia.circle.entity.Notification;
import com.draretia.circle.entity.PushMsg;
import com.draretia.circle.entity.Weather;
import com.draretia.circle.entity.WeatherIcon;
import com.draretia.circle.library.banner.AdverHolderView;
import com.draretia.circle.library.banner.CBViewHolderCreator;
import com.draretia.circle.library.banner.ConvenientBanner;
import com.draretia.circle.library.banner.OnItemClickListener;
import com.draretia.circle.page.detail.DetailActivity;
import com.draretia.circle.page.fp.NewsActivity;
import com.draretia.circle.page.fp.NotificationActivity;
import com.draretia.circle.page.mine.AlarmListActivity;
import com.draretia.circle.page.mine.RecommendInstallActivity;
import com.draretia.circle.page.property.GoodsListActivity;
import com.draretia.circle.page.property.ZXApplyListActivity;
import com.draretia.circle.page.search.SearchActivity;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.SPUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.draretia.circle.widget.NoDataView;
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
import com.txy.anim_pager_changer.DefaultTransformer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.draretia.circle.common.NetConstant;

public class FirstPageFragment extends Fragment implements GetMessage {

	@ViewInject(R.id.lv_noti)
	private ListView listNoi;
	/**
	 * Backs noiAdapter; it is created in initView and filled only by getNotifications, so a
	 * clicked row's position indexes it directly.
	 */
	private List<Notification> noiList;
	private CommonAdapter<Notification> noiAdapter;

	@ViewInject(R.id.news)
	private ListView listNews;
	/**
	 * Backs newsAdapter in the same way; getNews is its only filler.
	 */
	private List<News> newsList;
	private CommonAdapter<News> newsAdapter;

	@ViewInject(R.id.convenientBanner)
	private ConvenientBanner convenientBanner;// 广告栏

	/**
	 * Compared with Message.what in onEventMainThread; a message with any other what is ignored.
	 */
	public static final int MSG_PUSH_UPDATED = 1;

	@ViewInject(R.id.push_msg)
	private TextView push_msg;// 消息滚动条
	/**
	 * Shared by pushToGo, readWeatherCache and getWeather, which only append to it, so the message
	 * line shows their texts one after another; it is recreated on each onCreateView.
	 */
	private StringBuilder rollingMsg;

	@ViewInject(R.id.weather)
	private ImageView weatherIcon;// 天气图标
	@ViewInject(R.id.temperature)
	private TextView weather;// 天气
	/**
	 * Maps a weather condition code to a stored icon record; getWeather uses it to pick the icon
	 * URL.
	 */
	private WeatherIconDao wDao;
	private BitmapUtils bUtils;
	/**
	 * Wrap the placeholder views; callbacks call showNoData on failure or empty data and hide once
	 * rows arrive.
	 */
	private NoDataView notidv;
	private NoDataView newsdv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so push events reach the fragment for its
		// whole life, across view recreations; greenrobot EventBus delivers onEventMainThread on
		// the UI thread.
		EventBus.getDefault().register(this);
	}

	private Activity context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because the request callbacks and click listeners all start activities
		// with it later.
		context = getActivity();
		// Must exist before pushToGo and readWeatherCache run below, since both append to it.
		rollingMsg = new StringBuilder();
		wDao = new WeatherIconDao(context);
		bUtils = new BitmapUtils(context);
		View view = inflater.inflate(R.layout.fragment_firstpage_layout, null);
		// Fills the @ViewInject fields and binds the @OnClick method; it must run before initView,
		// which sets adapters on listNoi and listNews.
		ViewUtils.inject(this, view);
		CommonUtils.disableAutoScrollToBottom((ScrollView) view
				.findViewById(R.id.scroll));
		notidv = new NoDataView(view.findViewById(R.id.noti_nodata));
		newsdv = new NoDataView(view.findViewById(R.id.news_nodata));
		// initView runs before the requests so that the lists and adapters exist when the
		// callbacks add rows. pushToGo runs before readWeatherCache, so the push text or its
		// placeholder comes before any cached alarm. The cache is read before requestWeather, so
		// stored weather shows at once while a refresh, if due, is in flight.
		initView();
		pushToGo();
		readWeatherCache();
		requestWeather();
		getNotifications();
		getNews();
		getAdver();
		return view;
	}

	private void initView() {
		noiList = new ArrayList<Notification>();
		noiAdapter = new CommonAdapter<Notification>(context, noiList,
				R.layout.fp_noti_item) {
			@Override
			public void convert(ViewHolder helper, Notification item) {
				helper.setText(R.id.tv_title, item.getTitle());
				// TextUtils.isEmpty treats null and "" alike, so the modify date is shown whenever
				// the create date is missing.
				if (!TextUtils.isEmpty(item.getCreateDate_())) {
					helper.setText(R.id.tv_time, item.getCreateDate_());
				} else {
					helper.setText(R.id.tv_time, item.getModifyDate_());
				}
			}
		};
		listNoi.setAdapter(noiAdapter);
		listNoi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, DetailActivity.class);
				// No header view is added to this list, so the click position equals the index in
				// noiList.
				intent.putExtra("id", noiList.get(position).getId());
				intent.putExtra("title", "通知详情");
				startActivity(intent);
			}
		});

		newsList = new ArrayList<News>();
		newsAdapter = new CommonAdapter<News>(context, newsList,
				R.layout.fp_news_item) {
			@Override
			public void convert(ViewHolder helper, News item) {
				helper.setText(R.id.tv_title, item.getTitle());
				if (!TextUtils.isEmpty(item.getCreateDate_())) {
					helper.setText(R.id.tv_time, item.getCreateDate_());
				} else {
					helper.setText(R.id.tv_time, item.getModifyDate_());
				}
				helper.setText(R.id.tv_brief, item.getSynopsis());
				// The item's icon value is appended to PICTURE_URL to form the address the
				// ViewHolder loads.
				helper.setImageByUrl(R.id.image, NetConstant.PICTURE_URL
						+ item.getIcon());
			}
		};
		listNews.setAdapter(newsAdapter);
		listNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, DetailActivity.class);
				intent.putExtra("id", newsList.get(position).getId());
				intent.putExtra("title", "新闻详情");
				startActivity(intent);
			}
		});
	}

	@OnClick({ R.id.search, R.id.payEntrance, R.id.applyWeixiu,
			R.id.sheshiBaoxiu, R.id.recommandInstall, R.id.noti_more,
			R.id.news_more })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.noti_more:
			startActivity(new Intent(context, NotificationActivity.class));
			break;
		case R.id.news_more:
			startActivity(new Intent(context, NewsActivity.class));
			break;

		case R.id.search:
			if (!MyApp.getInstance().getLoginStatus()) {
				startActivity(new Intent(context, LoginActivity.class));
			} else {
				startActivity(new Intent(context, SearchActivity.class));
			}
			break;

		case R.id.payEntrance:
			if (!MyApp.getInstance().getLoginStatus()) {
				startActivity(new Intent(context, LoginActivity.class));
			} else {
				startActivity(new Intent(context, GoodsListActivity.class));
			}
			break;

		case R.id.applyWeixiu:
			if (!MyApp.getInstance().getLoginStatus()) {
				startActivity(new Intent(context, LoginActivity.class));
			} else {
				// applyWeixiu and sheshiBaoxiu open the same list activity; only the title extra
				// differs between the two.
				Intent zxIntent = new Intent(context,
						ZXApplyListActivity.class);
				zxIntent.putExtra("title", "装修申请");
				startActivity(zxIntent);
			}
			break;

		case R.id.sheshiBaoxiu:
			if (!MyApp.getInstance().getLoginStatus()) {
				startActivity(new Intent(context, LoginActivity.class));
			} else {
				Intent bxIntent = new Intent(context, ZXApplyListActivity.class);
				bxIntent.putExtra("title", "设施报修");
				startActivity(bxIntent);
			}
			break;

		case R.id.recommandInstall:
			startActivity(new Intent(context, RecommendInstallActivity.class));
			break;

		default:
			break;
		}
	}

	/**
	 * 获取滚动图片
	 */
	private void getAdver() {
		// Uses the same NEWS endpoint and page/rows values as getNews, so the banner pages are the
		// first page of up to three news rows.
		RequestParams params = new RequestParams();
		params.addBodyParameter("page", "1");
		params.addBodyParameter("rows", "3");
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpRequest.HttpMethod.POST,
				NetConstant.NEWS,
				params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						// A one-element list holding a blank News gives the banner a single
						// placeholder page; touch, looping and indicator dots are turned off so it
						// stays still.
						final List<News> listAdv = new ArrayList<News>();
						listAdv.add(new News());
						convenientBanner.setPages(
								new CBViewHolderCreator<AdverHolderView>() {

									@Override
									public AdverHolderView createHolder() {
										return new AdverHolderView();
									}
								}, listAdv).setPageIndicator(
								new int[] { R.drawable.a_check_no,
										R.drawable.a_check_yes });
						convenientBanner.setCanTouch(false);
						convenientBanner.setCanLoop(false);
						convenientBanner.setPointViewVisible(false);
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						try {
							JSONObject jb = new JSONObject(resp.result);
							// No respCode check here; if dataResult or rows is missing the
							// JSONException goes to the empty catch and the banner is left unset.
							String json = jb.getJSONObject("dataResult")
									.getJSONArray("rows").toString();
							final List<News> list = GsonUtil.jsonToList(json,
									new TypeToken<List<News>>() {
									}.getType());
							// An empty or unparsed list gets the same fixed placeholder page as a
							// failed request.
							if (list == null || list.size() <= 0) {
								final List<News> listAdv = new ArrayList<News>();
								listAdv.add(new News());
								convenientBanner.setPages(
										new CBViewHolderCreator<AdverHolderView>() {

											@Override
											public AdverHolderView createHolder() {
												return new AdverHolderView();
											}
										}, listAdv).setPageIndicator(
										new int[] { R.drawable.a_check_no,
												R.drawable.a_check_yes });
								convenientBanner.setCanTouch(false);
								convenientBanner.setCanLoop(false);
								convenientBanner.setPointViewVisible(false);
								return;
							}
							convenientBanner.setPages(
									new CBViewHolderCreator<AdverHolderView>() {

										@Override
										public AdverHolderView createHolder() {
											return new AdverHolderView();
										}
									}, list).setPageIndicator(
									new int[] { R.drawable.a_check_no,
											R.drawable.a_check_yes });
							// With one page the banner stays static. With two or more it loops,
							// turns every 5000 ms and animates with DefaultTransformer.
							if (list.size() == 1) {
								convenientBanner.setPointViewVisible(false);
								convenientBanner.setCanTouch(false);
								convenientBanner.setCanLoop(false);
							} else {
								convenientBanner.setCanTouch(true);
								convenientBanner.setCanLoop(true);
								convenientBanner.startTurning(5000);
								convenientBanner
										.setPageTransformer(new DefaultTransformer());
							}
							convenientBanner
									.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(int position) {
											Intent intent = new Intent(context,
													DetailActivity.class);
											// list is final so the listener can capture it; the
											// clicked page position indexes it and opens that news
											// item's detail.
											intent.putExtra("id", list.get(position)
													.getId());
											intent.putExtra("title", "新闻详情");
											startActivity(intent);
										}
									});
						} catch (Exception e) {
							
						}
					}
				});
	}

	/**
	 * 获取新闻
	 */
	private void getNews() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("page", "1");
		params.addBodyParameter("rows", "3");
		String uri = NetConstant.NEWS;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpRequest.HttpMethod.POST, uri, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						newsdv.showNoData();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						try {
							JSONObject jb = new JSONObject(resp.result);
							String respCode = jb.getString("respCode");
							// respCode must read "1"; org.json's getString converts a numeric 1 to
							// "1", so that also passes, while any other code shows the
							// placeholder.
							if (!"1".equals(respCode)) {
								newsdv.showNoData();
								return;
							}
							String json = jb.getJSONObject("dataResult")
									.getJSONArray("rows").toString();
							List<News> list = GsonUtil.jsonToList(json,
									new TypeToken<List<News>>() {
									}.getType());
							if (list == null || list.size() <= 0) {
								newsdv.showNoData();
								return;
							}
							newsdv.hide();
							// newsList is created empty in initView just before this request, so
							// after addAll it holds only this response's rows.
							newsList.addAll(list);
							newsAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							// Any parse error, including missing keys, shows the placeholder
							// rather than leaving the area blank.
							newsdv.showNoData();
						}
					}
				});
	}

	/**
	 * 获取通知
	 */
	private void getNotifications() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("page", "1");
		params.addBodyParameter("rows", "3");
		String uri = NetConstant.NOTI;
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		httpUtils.send(HttpRequest.HttpMethod.POST, uri, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						notidv.showNoData();
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						try {
							JSONObject jb = new JSONObject(resp.result);
							String respCode = jb.getString("respCode");
							if (!"1".equals(respCode)) {
								notidv.showNoData();
								return;
							}
							String json = jb.getJSONObject("dataResult")
									.getJSONArray("rows").toString();
							List<Notification> list = GsonUtil.jsonToList(json,
									new TypeToken<List<Notification>>() {
									}.getType());
							if (list == null || list.size() <= 0) {
								notidv.showNoData();
								return;
							}
							notidv.hide();
							// As in getNews, the list starts empty for each view, so it holds just
							// these rows.
							noiList.addAll(list);
							noiAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							notidv.showNoData();
						}
					}
				});
	}

	@Override
	public void onEventMainThread(Message mes) {
		// Only the push update is handled; it calls pushToGo, which appends the latest stored push
		// to the existing message text.
		switch (mes.what) {
		case MSG_PUSH_UPDATED:
			pushToGo();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取天气
	 */
	private void getWeather() {
		HttpUtils httpUtils = XutilsHttpClient.getInstance(context);
		// The city is fixed: "guangzhou" is appended to WEATHER_URL and sent as a GET.
		httpUtils.send(HttpRequest.HttpMethod.GET,
				NetConstant.WEATHER_URL + "guangzhou",
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> resp) {
						try {
							Weather weatherData = GsonUtil.jsonToBean(
									resp.result, Weather.class);
							// weatherData is checked for null and error_code must be 0 before any
							// result field is read.
							if (weatherData != null
									&& weatherData.getError_code() == 0) {
								// An unknown condition code leaves the icon and text unchanged and
								// writes no weather_info cache.
								WeatherIcon icon = wDao.findByCode(weatherData
										.getResult().getNow().getCond().getCode());
								if (icon != null) {
									bUtils.display(weatherIcon, icon.getIcon_url());
									weather.setText(weatherData.getResult()
											.getNow().getCond().getTxt());
									// Stored as the icon URL and condition text joined by "&";
									// readWeatherCache splits them back into index 0 and 1.
									SPUtils.put(
											context,
											"weather_info",
											icon.getIcon_url()
													+ "&"
													+ weatherData.getResult()
															.getNow().getCond()
															.getTxt());
								}
								// Only the first alarm is used; its text is appended to the
								// message line and cached under weather_alarm.
								Weather.Alarms alarm = weatherData.getResult()
										.getAlarms().get(0);
								if (alarm != null
										&& !TextUtils.isEmpty(alarm.getTxt())) {
									rollingMsg.append(alarm.getTxt());
									push_msg.setText(rollingMsg);
									SPUtils.put(context, "weather_alarm",
											alarm.getTxt());
								}
							}
							// Reached whenever nothing above threw, even when error_code is
							// nonzero or no icon matched, so the next fetch still waits a full
							// hour.
							SPUtils.put(context, "weather_time",
									System.currentTimeMillis());
						} catch (Exception e) {
						}
					}
				});
	}

	/**
	 * 判断从缓存中还是从网络获取天气
	 */
	private void requestWeather() {
		// A stored 0 means weather was never fetched. 3600000 ms is one hour: saved at t and
		// checked at t+1800000 gives 1800000, no fetch; at t+3660000 the gap exceeds the limit and
		// getWeather runs.
		long time = (Long) SPUtils.get(context, "weather_time", 0l);
		if (time == 0
				|| System.currentTimeMillis()
						- (Long) SPUtils.get(context, "weather_time", 0l) > 3600000) {
			getWeather();
		}
	}

	/**
	 * 从缓存中获取天气
	 */
	private void readWeatherCache() {
		// Uses the same one-hour test as requestWeather. A stale alarm is removed so it is not
		// shown, while the cached icon and text are still displayed until a refresh replaces them.
		long time = (Long) SPUtils.get(context, "weather_time", 0l);
		if (time == 0
				|| System.currentTimeMillis()
						- (Long) SPUtils.get(context, "weather_time", 0l) > 3600000) {
				SPUtils.remove(getActivity(), "weather_alarm");
		}
		String weather_infoString = (String) SPUtils.get(context,
				"weather_info", "");
		// An empty value means no weather has been cached, so the views keep their layout
		// defaults.
		if (!TextUtils.isEmpty(weather_infoString)) {
			String[] aryStrings = weather_infoString.split("&");
			bUtils.display(weatherIcon, aryStrings[0]);
			weather.setText(aryStrings[1]);
		}
		String alarmString = (String) SPUtils.get(context, "weather_alarm", "");
		if (!TextUtils.isEmpty(alarmString)) {
			rollingMsg.append(alarmString);
			push_msg.setText(rollingMsg);
		}
	}

	/**
	 * 获取消息
	 */
	private void pushToGo() {
		String msgString = (String) SPUtils.get(context, "push_msg", "");
		final PushMsg entity = GsonUtil.jsonToBean(msgString, PushMsg.class);
		// The placeholder is added only when no PushMsg was read and nothing has been appended
		// yet, which avoids repeating it on later push events.
		if (entity == null && TextUtils.isEmpty(rollingMsg)) {
			rollingMsg.append("暂无消息").append("       ");
			push_msg.setText(rollingMsg);
			// Clears any listener from an earlier push so the placeholder text does nothing when
			// tapped.
			push_msg.setOnClickListener(null);
		} else if (entity != null) {
			// The push text and its date are appended, separated by three spaces. Each MSG_PUSH_UPDATED
			// event appends again rather than replacing.
			rollingMsg.append(entity.getOutput()).append("   ")
					.append(entity.getDate());
			push_msg.setText(rollingMsg);
			push_msg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 缴费消息 点击直接进入缴费界面
					if ("payment".equals(entity.getMessage_type())) {
						startActivity(new Intent(context,
								GoodsListActivity.class));
						// 物业消息
					} else if ("tenement".equals(entity.getMessage_type())) {
						// For tenement messages every listed channel case does nothing, so tapping
						// has no effect.
						switch (entity.getChannel()) {
						case 0:
							break;
						case 1:
							break;
						case 2:
							break;
						}
						// 监控点报警消息 点击直接进入报警消息列表
					} else if ("monitor_alarm"
							.equalsIgnoreCase(entity.getMessage_type())) {
						startActivity(new Intent(context, AlarmListActivity.class));
					}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, so no events reach the fragment after it is
		// destroyed.
		EventBus.getDefault().unregister(this);
	}
}
