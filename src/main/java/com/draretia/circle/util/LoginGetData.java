/*
 * Fills two caches after login by sending two independent POSTs on the shared xUtils client. The
 * store list is kept as its raw dataResult JSON array through SPUtils, and the mall list is
 * flattened into a comma-joined areaId string in MyApp.sp. The requests may finish in either
 * order, and network failures are ignored. A respCode other than "1" leaves the earlier cached
 * value in place.
 */
package com.draretia.circle.util;

import android.content.Context;

import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.NetConstant;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录成功后获取并缓存账户基本信息：
 * 商铺列表（SPUtils "store_cache"，List&lt;Store&gt; 的 JSON）和所在商场区域（MyApp.sp "store_area"，逗号分隔的 areaId）。
 */
public class LoginGetData {

	public static void getAccountBaseInfo(final Context context) {
		HttpUtils client = XutilsHttpClient.getInstance(context);
		client.send(HttpMethod.POST, NetConstant.GET_STORE_LIST, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					// Only respCode "1" writes the cache, and the array is stored as its JSON text
					// unchanged.
					if ("1".equals(jb.getString("respCode"))) {
						SPUtils.put(context, "store_cache", jb.getJSONArray("dataResult").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
		client.send(HttpMethod.POST, NetConstant.GET_STORE_MALL, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jb = new JSONObject(responseInfo.result);
					if ("1".equals(jb.getString("respCode"))) {
						JSONArray malls = jb.getJSONArray("dataResult");
						StringBuilder areas = new StringBuilder();
						// Joins areaIds with no trailing comma: areas 3 and 7 become "3,7", and an
						// empty array stores "".
						for (int i = 0; i < malls.length(); i++) {
							if (i > 0) {
								areas.append(',');
							}
							areas.append(malls.getJSONObject(i).getString("areaId"));
						}
						// commit writes to storage before returning.
						MyApp.editor.putString("store_area", areas.toString()).commit();
					}
				} catch (Exception e) {
					// A missing areaId throws before commit, so nothing is saved for that
					// response.
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
}
