/*
 * Immutable label-and-icon pair built through the constructor. The label is kept as two strings,
 * and tubiao is an int.
 */
package com.draretia.circle.entity;

/**
 * @desc: 个人中心扩展功能项
 */
public class ExtendEntity {

	/**
	 * Built in code only; the label is split in two halves, tubiao is a drawable id.
	 */
	private String before;//前半文字
	private String after;//后半文字
	private int tubiao;//图标

	public ExtendEntity(String before, String after, int tubiao) {
		this.before = before;
		this.after = after;
		this.tubiao = tubiao;
	}

	public String getBefore() {
		return before;
	}

	public String getAfter() {
		return after;
	}

	public int getTubiao() {
		return tubiao;
	}
}
