// Stand-in for xUtils 2 (com.lidroid.xutils.db.table.DbModel): one result row of a raw query, by column name.
package com.lidroid.xutils.db.table;

import java.util.HashMap;
import java.util.Map;

public class DbModel {

	private final Map<String, String> values = new HashMap<>();

	public void add(String columnName, String value) {
		values.put(columnName, value);
	}

	public String getString(String columnName) {
		return values.get(columnName);
	}
}
