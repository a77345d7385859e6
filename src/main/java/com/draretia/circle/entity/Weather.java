/*
 * Maps a weather reply: an error code plus a result holding current conditions and a list of
 * alarms. Each nested type exposes getters only.
 */
package com.draretia.circle.entity;

import java.util.List;

/**
 * @desc: 天气
 */
public class Weather {

	/**
	 * error_code 0 means ok. Nested classes follow the json: result{now{cond{code,txt}},alarms[{txt}]}.
	 */
	private int error_code;
	private Result result;

	public int getError_code() {
		return error_code;
	}

	/**
	 * Any level the reply leaves unset stays null, so a caller walking result, now and cond checks
	 * each step.
	 */
	public Result getResult() {
		return result;
	}

	public static class Result {
		private Now now;//实况
		private List<Alarms> alarms;//预警

		public Now getNow() {
			return now;
		}

		/**
		 * May be null rather than empty when the reply has no alarms entry.
		 */
		public List<Alarms> getAlarms() {
			return alarms;
		}
	}

	public static class Now {
		private Cond cond;//天气状况

		public Cond getCond() {
			return cond;
		}
	}

	public static class Cond {
		private String code;//天气代码
		private String txt;//天气描述

		/**
		 * This code is the key matched against the code column of WeatherIcon.
		 */
		public String getCode() {
			return code;
		}

		public String getTxt() {
			return txt;
		}
	}

	public static class Alarms {
		private String txt;//预警内容

		public String getTxt() {
			return txt;
		}
	}
}
