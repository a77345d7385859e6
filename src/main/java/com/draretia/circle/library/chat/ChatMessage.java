/*
 * Only toUser, messageType, content, createTime and sendStatus have setters. fromUser, filePath,
 * size and left have no setter, so a new instance keeps left false and fromUser null.
 */
package com.draretia.circle.library.chat;

import java.io.Serializable;

/**
 * 一条聊天消息。messageType：1文本 2位置 3文件 4图片 5语音 6视频；
 * sendStatus：0发送中 1已发送 2发送失败；left为true表示对方发来的消息。
 */
public class ChatMessage implements Serializable {

	/**
	 * A fixed version id keeps older serialized copies readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String fromUser;
	private String toUser;
	private int messageType;
	private String content;
	private String createTime;
	private int sendStatus;
	private String filePath;
	private int size;
	/**
	 * ChatActivity treats only messages with this set as incoming.
	 */
	private boolean left;

	public String getFromUser() {
		return fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getSendStatus() {
		return sendStatus;
	}

	public void setSendStatus(int sendStatus) {
		this.sendStatus = sendStatus;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getSize() {
		return size;
	}

	public boolean isLeft() {
		return left;
	}
}
