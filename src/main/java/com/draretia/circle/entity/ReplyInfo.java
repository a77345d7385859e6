/*
 * Serializable reply record of four Strings; only getReply_time does more than return its field.
 */
package com.draretia.circle.entity;

import android.text.TextUtils;

import com.draretia.circle.util.TimeUtils;

import java.io.Serializable;

/**
 * 描述: 接收到回复后返回的消息实体
 */
public class ReplyInfo implements Serializable {
	private String reply_administer_icon;

	private String reply;
	private String reply_administer;
	private String reply_time;

	public String getReply_administer_icon() {
		return reply_administer_icon;
	}

	public void setReply_administer_icon(String reply_administer_icon) {
		this.reply_administer_icon = reply_administer_icon;
	}

	public String getReply() {
		return reply;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public String getReply_administer() {
		return reply_administer;
	}

	public void setReply_administer(String reply_administer) {
		this.reply_administer = reply_administer;
	}

	public String getReply_time() {
		// A null or empty reply_time is returned unchanged; otherwise it is parsed and formatted
		// back through TimeUtils with the same "yyyy-MM-dd HH:mm" pattern, as
		// DealProcess.getCheckTime does.
		return !TextUtils.isEmpty(reply_time) ? TimeUtils.dateToStr(TimeUtils.strToDate(reply_time, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm") : reply_time;
	}

	public void setReply_time(String reply_time) {
		this.reply_time = reply_time;
	}
}
