/*
 * Serializable holder for a repair request and its list of DealProcess steps. Title and content
 * are read back out of txt1, not from the title and content fields that their setters write.
 */
package com.draretia.circle.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @desc  报修时传递的参数类
 *        报修列表实体类
 *
 */
public class Apply implements Serializable{

	private int id;//信息id
    private String txt1 ;

	private String title ;
	private String content ;
	private int status ;

	//维修进度流程
	private ArrayList<DealProcess> handleInfo;
	private String define ;
	private String submitDate ;
	private String[] attachmentFilePath ;
    public String getDefine() {
        return define;
    }

    public void setDefine(String define) {
        this.define = define;
    }

    public String getTitle() {
		// Returns the text before the first "&z&" in txt1, or "" when txt1 is null or empty; for
		// "Leak&z&Pipe burst" it gives "Leak".
		return !TextUtils.isEmpty(txt1) ? txt1.split("&z&")[0] : "";
	}
    
    public void setTitle(String title) {
		this.title = title;
	}
    
    public String getContent() {
    	// Returns the second "&z&" segment of txt1, so txt1 must contain the separator with text
    	// after it. "Leak" or "Leak&z&" split to a single element, and index 1 then throws
    	// ArrayIndexOutOfBoundsException.
    	return !TextUtils.isEmpty(txt1) ? txt1.split("&z&")[1] : "";
	}
    
    public void setContent(String content) {
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTxt1() {
		return txt1;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTxt1(String txt1) {
		this.txt1 = txt1;
	}

	public ArrayList<DealProcess> getHandleInfo() {
		return handleInfo;
	}

	public void setHandleInfo(ArrayList<DealProcess> handleInfo) {
		this.handleInfo = handleInfo;
	}

	public String getSubmitDate() {
		return submitDate ;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate ;
	}

	public String[] getAttachmentFilePath() {
		return attachmentFilePath;
	}

	public void setAttachmentFilePath(String[] attachmentFilePath) {
		this.attachmentFilePath = attachmentFilePath;
	}
}
