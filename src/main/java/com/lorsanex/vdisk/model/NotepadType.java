/*
 * Holder for one note category. All fields are strings, and its sortID links it to the notes that
 * carry the same sortID.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * A note category: id, name, introduction, creation and update times. A default-constructed
 * instance stands for the "add category" row.
 */
public class NotepadType implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Null in a default-constructed instance, like every other field. That empty state is the
	 * add-category row.
	 */
	private String sortID;//sortId
	private String sortName;
	private String introduction;
	private String createTime;
	/**
	 * Kept as the raw server string, with no parsing into a date.
	 */
	private String updateTime;
	
	public void setSortID(String sortID) {
		this.sortID = sortID;
	}
	public String getSortID() {
		return sortID;
	}
	public void setSortName(String sortName) {
		this.sortName = sortName;
	}
	public String getSortName() {
		return sortName;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	
}
