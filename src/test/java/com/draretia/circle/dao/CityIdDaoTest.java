/*
 * Copies the bundled city database with AppSQLiteHelper.createDatabase and then asks CityIdDao for
 * English ids by Chinese name. The copy must come first, because the dao reads that database.
 */
package com.draretia.circle.dao;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.common.AppSQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** H1 城市查询: 闪屏复制的 city 库 (AppSQLiteHelper.createDatabase), 由 CityIdDao 按中文名查英文 id. */
@RunWith(AppTestRunner.class)
public class CityIdDaoTest {

	@Test
	public void bundledCityDatabaseGivesTheEnglishId() throws Exception {
		AppSQLiteHelper.createDatabase(RuntimeEnvironment.getApplication());
		CityIdDao dao = new CityIdDao(RuntimeEnvironment.getApplication());
		assertEquals("beijing", dao.findCityId("北京"));
		assertEquals("guangzhou", dao.findCityId("广州"));
		// An unknown name gives an empty string, not null.
		assertEquals("", dao.findCityId("火星"));
	}
}
