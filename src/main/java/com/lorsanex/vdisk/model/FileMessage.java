/*
 * Plain holder filled by FileMessageParser from the JSON reply of a folder create or an upload.
 * Every field is a string and stays null until the parser sets it.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Reply to a folder create or a file upload: message is the new id (for camera uploads
 * "id|..."), name the final name on the server, createTime its creation time.
 */
public class FileMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String code;
	private String message;
	/**
	 * Stays null when the reply has no createTime. The parser sets the other fields even when
	 * their keys are missing.
	 */
	private String createTime;
	private String name;
	
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode() {
		return code;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getMessage() {
		return message;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
}
