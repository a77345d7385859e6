// Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.Selector): a query over one entity table,
// "from(Class).where(column, op, value)" with the value bound as an argument.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

	private final Class<?> entityType;
	private String where;
	private final List<Object> args = new ArrayList<>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = columnName + " " + op + " ?";
		args.add(value);
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** WHERE 子句（不含关键字），无条件时为 null */
	public String getWhere() {
		return where;
	}

	public String[] getArgs() {
		return SqlInfo.toStrings(args.toArray());
	}
}
