/*
 * One row of a weather-icon table, pairing a weather code with its icon address. Only the address
 * has a getter.
 */
package com.draretia.circle.entity;

/**
 * @desc: 天气图标 (数据库表)
 */
public class WeatherIcon {

	/**
	 * id is the autoincrement key of the table; code is the column the icon is looked up by.
	 */
	private int id;
	private String code;//天气代码
	private String icon_url;//图标地址

	public String getIcon_url() {
		return icon_url;
	}
}
