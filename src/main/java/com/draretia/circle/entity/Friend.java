/*
 * A chat contact's name with an int counter that reads 0 when absent.
 */
package com.draretia.circle.entity;

/**
 * @desc: 聊天好友
 */
public class Friend {

	/**
	 * count is the number of unread messages.
	 */
	private String name;//用户名
	private int count;//未读数

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}
}
