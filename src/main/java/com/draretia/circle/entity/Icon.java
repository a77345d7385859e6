/*
 * Immutable grid entry set through the constructor; MygridviewAdapter shows the image only when
 * icon is above zero.
 */
package com.draretia.circle.entity;

/**
 * @desc: 功能图标
 */
public class Icon {

	/**
	 * Built in code only; icon is a drawable id, -1 for an empty padding cell.
	 */
	private int icon;//图标
	private String text;//文字

	public Icon(int icon, String text) {
		this.icon = icon;
		this.text = text;
	}

	public int getIcon() {
		return icon;
	}

	public String getText() {
		return text;
	}
}
