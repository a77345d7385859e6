/*
 * One way of handling an order: a label and its action value. It is Serializable so it can travel
 * inside OrderDTO.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

/**
 * @desc: 处理方式
 */
public class CommitType implements Serializable {

	/**
	 * action is sent as the "action" parameter.
	 */
	private String name;//名称
	private String action;//动作

	public String getName() {
		return name;
	}

	public String getAction() {
		return action;
	}
}
