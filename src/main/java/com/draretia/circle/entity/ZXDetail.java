/*
 * Holds the detail of one processed application: who handles it next, when it was last handled,
 * the contact phone, the business type, the text, the applicant, the time and the attachments. The
 * class has only getters.
 */
package com.draretia.circle.entity;

/**
 * @desc: 申请处理详情
 */
public class ZXDetail {

	/**
	 * attachemtUrl keeps the misspelt key and holds full URLs; it may be null.
	 */
	private String toDoTache;//待办者
	private String lastDidTime;//处理时间
	private String applyPhone;//联系电话
	private String applyTypeName;//业务类型
	private String comment;//内容
	private String executorName;//申请者
	private String createDate;//申请时间
	private String[] attachemtUrl;//附件

	public String getToDoTache() {
		return toDoTache;
	}

	public String getLastDidTime() {
		return lastDidTime;
	}

	public String getApplyPhone() {
		return applyPhone;
	}

	public String getApplyTypeName() {
		return applyTypeName;
	}

	public String getComment() {
		return comment;
	}

	public String getExecutorName() {
		return executorName;
	}

	public String getCreateDate() {
		return createDate;
	}

	/**
	 * Returns the array field itself, not a copy, so a caller that changes an element changes this
	 * object.
	 */
	public String[] getAttachemtUrl() {
		return attachemtUrl;
	}
}
