/*
 * A push message: text, time, a type string and an int channel. It is read-only, so its values
 * come from parsing, and field names must match the stored keys.
 */
package com.draretia.circle.entity;

/**
 * @desc: 推送消息
 */
public class PushMsg {

	/**
	 * Read back from SharedPreferences; message_type keeps the underscore of its key.
	 */
	private String output;//内容
	private String date;//时间
	private String message_type;//消息类型
	private int channel;//频道

	public String getOutput() {
		return output;
	}

	public String getDate() {
		return date;
	}

	public String getMessage_type() {
		return message_type;
	}

	public int getChannel() {
		return channel;
	}
}
