// Stand-in for xUtils 2 (com.lidroid.xutils.db.sqlite.SqlInfo): raw SQL plus its bind arguments.
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {

	private final String sql;
	private final Object[] bindArgs;

	public SqlInfo(String sql, Object... bindArgs) {
		this.sql = sql;
		this.bindArgs = bindArgs == null ? new Object[0] : bindArgs;
	}

	public String getSql() {
		return sql;
	}

	public String[] getBindArgsAsStrArray() {
		return toStrings(bindArgs);
	}

	static String[] toStrings(Object[] args) {
		String[] s = new String[args.length];
		for (int i = 0; i < args.length; i++)
			s[i] = args[i] instanceof Boolean ? ((Boolean) args[i] ? "1" : "0")
					: args[i] == null ? null : args[i].toString();
		return s;
	}
}
