/*
 * Opens a DbUtils database named city and returns the en_name column of the first CityId row whose
 * cn_name matches the given LIKE pattern. Any exception, such as one from the query or from
 * reading the column, leaves the result as an empty string.
 */
package com.draretia.circle.dao;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;

public class CityIdDao {

    public static final String CITYID_DB_NAME = "city";
    public static final String SEARCH_KEYWORD = "en_name";
    private DbUtils dbUtils;

    public CityIdDao(Context context) {
        dbUtils = DbUtils.create(context, CITYID_DB_NAME);
    }

    public String findCityId(String cityName){
        String cityId = "";
        try {
            String sql = "select " + SEARCH_KEYWORD + " from CityId where cn_name like ?";
            DbModel dbModel = dbUtils.findDbModelFirst(new SqlInfo(sql, cityName));
            cityId = dbModel.getString(SEARCH_KEYWORD);
        } catch (Exception e) {

        }
        return cityId;
    }
}
