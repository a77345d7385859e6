/*
 * One feedback entry with its author, text, time and a list of replies. getReply returns the
 * stored list itself, which may be null.
 */
package com.draretia.circle.entity;

import java.util.List;

/**
 * @desc: 意见反馈
 */
public class AdviseEntity {

	/**
	 * reply may be null or empty; the screens show only its first element.
	 */
	private String userLogo;//头像完整地址
	private String userName;//用户名
	private String content;//内容
	private String createDate;//时间
	private List<ReplyEntity> reply;//客服回复

	public String getUserLogo() {
		return userLogo;
	}

	public String getUserName() {
		return userName;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public List<ReplyEntity> getReply() {
		return reply;
	}
}
