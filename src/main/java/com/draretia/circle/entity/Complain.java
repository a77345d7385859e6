/*
 * A complaint with its title, body, submit time, attachment paths and replies. getAttachmentPath
 * returns the stored array itself, so writing to that array changes this object. The array and
 * replyInfo are both null when the data lacks them.
 */
package com.draretia.circle.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 投诉
 */
public class Complain implements Serializable {

	/**
	 * attachmentPath holds paths relative to the host; submitDate is "yyyy-MM-dd HH:mm".
	 */
	private int id;//投诉id
	private String title;//标题
	private String content;//内容
	private String submitDate;//提交时间
	private String[] attachmentPath;//附件
	private List<ReplyInfo> replyInfo;//回复

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public String[] getAttachmentPath() {
		return attachmentPath;
	}

	public List<ReplyInfo> getReplyInfo() {
		return replyInfo;
	}
}
