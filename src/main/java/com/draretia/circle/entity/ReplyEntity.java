/*
 * A support reply: its text and a display-ready time string, both read-only.
 */
package com.draretia.circle.entity;

/**
 * @desc: 客服回复
 */
public class ReplyEntity {

	/**
	 * createDateText is already formatted by the server.
	 */
	private String content;//回复内容
	private String createDateText;//回复时间

	public String getContent() {
		return content;
	}

	public String getCreateDateText() {
		return createDateText;
	}
}
