package com.draretia.circle.dao;

import com.draretia.circle.entity.WeatherIcon;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.*;

/** 天气图标缓存: 经 AppSQLiteHelper 与 DbUtils 存入 SQLite, 按 code 查找. */
@RunWith(RobolectricTestRunner.class)
public class WeatherIconDaoTest {

	@Test
	public void savedIconsAreFoundByCodeAndCounted() {
		WeatherIconDao dao = new WeatherIconDao(RuntimeEnvironment.getApplication());
		assertEquals(0, dao.getCount());
		List<WeatherIcon> icons = new Gson().fromJson(
				"[{\"code\":\"100\",\"icon_url\":\"http://h/100.png\"},{\"code\":\"101\",\"icon_url\":\"http://h/101.png\"}]",
				new TypeToken<List<WeatherIcon>>() {}.getType());
		dao.save(icons);

		assertEquals(2, dao.getCount());
		assertEquals("http://h/101.png", dao.findByCode("101").getIcon_url());
		assertNull(dao.findByCode("999"));
		// 另一个 DAO 读的是同一个库
		assertEquals("http://h/100.png", new WeatherIconDao(RuntimeEnvironment.getApplication()).findByCode("100").getIcon_url());
	}
}
