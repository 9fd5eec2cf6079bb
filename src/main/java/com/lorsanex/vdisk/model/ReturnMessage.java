/*
 * Both fields are strings, so callers compare the code with equals against values such as "1". A
 * null code means setCode was never called.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Generic server reply: code ("1" success, "10" session expired) and message, which carries
 * the result data on success (a public URL, a new note id, an uploaded file id).
 */
public class ReturnMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String code;
	private String message;
	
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
	
}
