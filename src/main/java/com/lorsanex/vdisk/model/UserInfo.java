/*
 * Holder for a remembered account. It is Serializable but not BaseType, so it is built locally and
 * never by a parser.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * A stored login: user name, password, whether the password is remembered, and the time of the
 * last login (the user list is sorted on it).
 */
public class UserInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String username;
	private String password;
	/**
	 * A boxed Boolean, so it can be null as well as true or false. Unboxing a null in a condition
	 * throws NullPointerException.
	 */
	private Boolean remPsw;
	/**
	 * As a string, it sorts in time order only when every value uses the same fixed-width format.
	 */
	private String createTime;
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}
	public void setRemPsw(Boolean remPsw) {
		this.remPsw = remPsw;
	}
	public Boolean getRemPsw() {
		return remPsw;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	
}
