/*
 * One news item: id, title, two date strings, a synopsis and an image path. Field names must match
 * the keys of the incoming data exactly, underscores included, for reflection-based parsing to
 * fill them.
 */
package com.draretia.circle.entity;

/**
 * @desc: 新闻
 */
public class News {

	/**
	 * Dates stay raw strings with a trailing underscore in the key; icon is a path relative to the host.
	 */
	private String id;//新闻id
	private String title;//标题
	private String createDate_;//创建时间
	private String modifyDate_;//修改时间
	private String synopsis;//简介
	private String icon;//图片

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCreateDate_() {
		return createDate_;
	}

	public String getModifyDate_() {
		return modifyDate_;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public String getIcon() {
		return icon;
	}
}
