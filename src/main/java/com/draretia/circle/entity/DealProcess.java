/*
 * Serializable record of one handling step, held in Apply's handleInfo list. Every accessor is a
 * plain pass-through except getCheckTime, which reformats the stored time.
 */
package com.draretia.circle.entity;

import android.text.TextUtils;

import com.draretia.circle.util.TimeUtils;

import java.io.Serializable;

/**
 * @desc: 维修进度实体对象
 *
 */
public class DealProcess implements Serializable{

	private String checkPeriod ;
	private String checkAddInfo ;
	private String checkOpinion ;//审核意见
	private String checkStatus ;
	/**
	 * An int, so it reads 0 when never set, as checkerId does.
	 */
	private int checkStep ;
	private String checkTime ;
	private int checkerId ;
	private String loginIp ;


	private String name ;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCheckAddInfo() {
		return checkAddInfo;
	}

	public void setCheckAddInfo(String checkAddInfo) {
		this.checkAddInfo = checkAddInfo;
	}

	public String getCheckOpinion() {
		return checkOpinion;
	}

	public void setCheckOpinion(String checkOpinion) {
		this.checkOpinion = checkOpinion;
	}

	public String getCheckPeriod() {
		return checkPeriod;
	}

	public void setCheckPeriod(String checkPeriod) {
		this.checkPeriod = checkPeriod;
	}

	public String getCheckStatus() {
		return checkStatus;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
	}

	public int getCheckStep() {
		return checkStep;
	}

	public void setCheckStep(int checkStep) {
		this.checkStep = checkStep;
	}

	public String getCheckTime() {
		// A null or empty checkTime is returned unchanged. Otherwise it goes through
		// TimeUtils.strToDate and back through dateToStr with the same "yyyy-MM-dd HH:mm" pattern,
		// so the result follows that pattern rather than the raw stored text.
		return !TextUtils.isEmpty(checkTime) ? TimeUtils.dateToStr(TimeUtils.strToDate(checkTime, "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm") : checkTime ;
	}

	public void setCheckTime(String checkTime) {
		this.checkTime = checkTime;
	}

	public int getCheckerId() {
		return checkerId;
	}

	public void setCheckerId(int checkerId) {
		this.checkerId = checkerId;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}
}
