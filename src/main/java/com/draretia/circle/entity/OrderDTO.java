/*
 * An application order as the client shows and handles it: identity, store, text, date, two int
 * status codes, task, type and a list of handling choices. Only id, storeName and closeStatus have
 * setters, so those are the only fields code can change after parsing. The class is Serializable,
 * and CommitType is too, so the whole order, choices included, can be passed in an Intent.
 */
package com.draretia.circle.entity;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 申请单
 */
public class OrderDTO implements Serializable {

	/**
	 * id is text; commitType may be null when the order offers no choice.
	 */
	private String id;//申请id
	private int status;//2已办结
	private String storeName;//商铺名称
	private String comment;//内容
	private String createDate;//申请时间
	private int closeStatus;//2可处理
	private String taskId;//任务id
	private String typeCode;//业务类型
	private List<CommitType> commitType;//处理方式

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getStatus() {
		return status;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getComment() {
		return comment;
	}

	public String getCreateDate() {
		return createDate;
	}

	public int getCloseStatus() {
		return closeStatus;
	}

	public void setCloseStatus(int closeStatus) {
		this.closeStatus = closeStatus;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public List<CommitType> getCommitType() {
		return commitType;
	}
}
