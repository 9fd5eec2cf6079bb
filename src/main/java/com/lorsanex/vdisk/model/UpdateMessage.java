/*
 * Holder for the version-check reply. All values are strings, kept as they came from the server.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Version check reply: version code and name, the APK download URL and the release notes.
 */
public class UpdateMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * A string. Comparing it with the installed version needs a numeric parse, because in string
	 * order "10" sorts before "9".
	 */
	private String verCode;
	private String verName;
	private String appUrl;
	private String description;
	
	public void setVerCode(String verCode) {
		this.verCode = verCode;
	}
	public String getVerCode() {
		return verCode;
	}
	public void setVerName(String verName) {
		this.verName = verName;
	}
	public String getVerName() {
		return verName;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}
	public String getAppUrl() {
		return appUrl;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
}
