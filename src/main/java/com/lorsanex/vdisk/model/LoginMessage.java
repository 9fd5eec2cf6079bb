/*
 * Holder for the login reply, filled field by field through its setters. Every limit and id is a
 * string, so any numeric use is left to the caller.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Login reply: code and message, the space and upload limits, and the ids of the camera and
 * video folders. All values stay as the raw response strings.
 */
public class LoginMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String code;
	private String message;
	private String maxPSpace;
	private String cameraId;
	private String videoId;
	/**
	 * Size and count limits are strings. A caller that needs a number must parse them, and parsing
	 * throws on empty or non-numeric text.
	 */
	private String maxFileSize;
	private String maxFileCount;
	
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
	public void setMaxPSpace(String maxPSpace) {
		this.maxPSpace = maxPSpace;
	}
	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}
	public String getCameraId() {
		return cameraId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getVideoId() {
		return videoId;
	}
	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	public String getMaxFileSize() {
		return maxFileSize;
	}
	public void setMaxFileCount(String maxFileCount) {
		this.maxFileCount = maxFileCount;
	}
	public String getMaxFileCount() {
		return maxFileCount;
	}
	
}
