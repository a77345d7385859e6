/*
 * Holds update metadata as five Strings with plain accessors. Because newVercode and updateFlag
 * are text, any numeric comparison or flag test must parse them first, and baseUrl and apkName are
 * stored separately rather than joined here.
 */
package com.draretia.circle.entity;

public class VersionInfo {
	private String apkName;
	private String baseUrl;
	private String notes;
	private String updateFlag;
	private String newVercode ;

	public String getNewVercode() {
		return newVercode;
	}

	public void setNewVercode(String newVercode) {
		this.newVercode = newVercode;
	}

	public String getApkName() {
		return apkName;
	}
	
	public void setApkName(String apkName) {
		this.apkName = apkName;
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getUpdateFlag() {
		return updateFlag;
	}
	
	public void setUpdateFlag(String updateFlag) {
		this.updateFlag = updateFlag;
	}
}
