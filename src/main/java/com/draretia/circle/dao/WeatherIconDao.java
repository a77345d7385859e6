/*
 * Saves, finds and counts WeatherIcon rows through a DbUtils handle taken from AppSQLiteHelper at
 * construction. Every method swallows exceptions, so a failure shows only as no effect, a null
 * result or a zero count.
 */
package com.draretia.circle.dao;

import android.content.Context;

import com.draretia.circle.common.AppSQLiteHelper;
import com.draretia.circle.entity.WeatherIcon;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import java.util.List;

public class WeatherIconDao {

    private DbUtils dbUtils;

    public WeatherIconDao(Context context) {
        this.dbUtils = new AppSQLiteHelper(context).getDb();
    }

    public void save(List<WeatherIcon> weatherIcons){
        try {
            dbUtils.saveAll(weatherIcons);
        } catch (Exception e) {
        }
    }

    public WeatherIcon findByCode(String code){
        WeatherIcon icon = null;
        try {
            // Returns the first row whose code column equals the argument, or null when no row
            // matches or the query throws.
            icon = dbUtils.findFirst(Selector.from(WeatherIcon.class).where("code", "=", code));
        } catch (Exception e) {
        }
        return icon;
    }

    public long getCount(){
        long count = 0;
        try {
            count = dbUtils.count(WeatherIcon.class);
        } catch (Exception e) {

        }
        return count;
    }
}
