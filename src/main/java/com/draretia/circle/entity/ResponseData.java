/*
 * Standard server envelope with a code, a message and a single payload. fromJson builds the full
 * generic type from clazz at runtime, so Gson parses dataResult as T instead of as a raw map.
 */
package com.draretia.circle.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * @desc: 通用返回 dataResult为单个对象
 */
public class ResponseData<T> {

	/**
	 * respCode stays text ("1" ok, "-1" session expired). An empty json gives null, malformed
	 * json throws.
	 */
	private String respCode;//返回码
	private String respMsg;//返回信息
	private T dataResult;//数据

	public static <T> ResponseData<T> fromJson(String json, Class<T> clazz) {
		return new Gson().fromJson(json, TypeToken.getParameterized(ResponseData.class, clazz).getType());
	}

	public String getRespCode() {
		return respCode;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public T getDataResult() {
		return dataResult;
	}
}
