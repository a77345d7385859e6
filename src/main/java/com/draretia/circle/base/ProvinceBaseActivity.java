/*
 * Loads the province, city and district tree from a bundled JSON asset into a province array and
 * two maps keyed by name. It then picks the first province and that province's first city as the
 * current selection. Subclasses call initProvinceDatas once before using the fields. Cities and
 * districts are looked up by name, so if a city name appears under two provinces, only the last
 * district list is kept.
 */
package com.draretia.circle.base;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 省市区三级数据，来自 assets/province_data.json：
 * [{"name":省,"city":[{"name":市,"area":[区,...]}]}]
 */
public class ProvinceBaseActivity extends BaseActivity {

	/** 所有省 */
	protected String[] mProvinceDatas;
	/** 省 -> 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** 市 -> 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	protected String mCurrentProviceName;
	protected String mCurrentCityName;

	/** 读取省市区数据，并以第一个省、市作为当前选择 */
	protected void initProvinceDatas() {
		try {
			InputStream in = getAssets().open("province_data.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the asset in 4 KB chunks until read returns -1, then decodes the whole buffer
			// as UTF-8.
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONArray provinces = new JSONArray(out.toString("UTF-8"));
			mProvinceDatas = new String[provinces.length()];
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject p = provinces.getJSONObject(i);
				mProvinceDatas[i] = p.getString("name");
				JSONArray cities = p.getJSONArray("city");
				String[] cityNames = new String[cities.length()];
				for (int j = 0; j < cities.length(); j++) {
					JSONObject c = cities.getJSONObject(j);
					cityNames[j] = c.getString("name");
					JSONArray areas = c.getJSONArray("area");
					String[] areaNames = new String[areas.length()];
					for (int k = 0; k < areas.length(); k++) {
						areaNames[k] = areas.getString(k);
					}
					mDistrictDatasMap.put(cityNames[j], areaNames);
				}
				mCitisDatasMap.put(mProvinceDatas[i], cityNames);
			}
			if (mProvinceDatas.length > 0) {
				mCurrentProviceName = mProvinceDatas[0];
				String[] cities = mCitisDatasMap.get(mCurrentProviceName);
				if (cities.length > 0) {
					mCurrentCityName = cities[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure before the array is sized leaves it empty rather than null. A later
			// failure keeps the partly filled array and maps.
			if (mProvinceDatas == null) {
				mProvinceDatas = new String[0];
			}
		}
	}
}
