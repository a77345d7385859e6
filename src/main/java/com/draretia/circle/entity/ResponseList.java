/*
 * List form of the server envelope. fromJson builds ResponseList of clazz at runtime, so each
 * element of dataResult is parsed as clazz and not as a generic map. respMsg is parsed but has no
 * getter.
 */
package com.draretia.circle.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * @desc: 通用返回 dataResult为数组
 */
public class ResponseList<T> {

	/**
	 * dataResult is null when the key is missing; paging is left to the caller.
	 */
	private String respCode;//返回码
	private String respMsg;//返回信息
	private List<T> dataResult;//数据

	public static <T> ResponseList<T> fromJson(String json, Class<T> clazz) {
		return new Gson().fromJson(json, TypeToken.getParameterized(ResponseList.class, clazz).getType());
	}

	public String getRespCode() {
		return respCode;
	}

	public List<T> getDataResult() {
		return dataResult;
	}
}
