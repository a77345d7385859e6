/*
 * One search hit: id, title, body and date, all read-only text filled from parsed data.
 */
package com.draretia.circle.entity;

/**
 * @desc: 搜索结果
 */
public class SearchResult {

	/**
	 * messageId is text, passed on as the "id" extra.
	 */
	private String messageId;//信息id
	private String title;//标题
	private String message;//内容
	private String date;//时间

	public String getMessageId() {
		return messageId;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getDate() {
		return date;
	}
}
