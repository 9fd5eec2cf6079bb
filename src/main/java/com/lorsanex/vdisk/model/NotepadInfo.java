/*
 * Holder for one note. The list reply and the single-note reply each fill a different subset of
 * its fields, so either summary or content may be null. Ids and times are kept as strings.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * A note: id, title, plain-text summary, HTML content, creation and update times, and the id of
 * its category. The list reply carries the summary, the note reply the content.
 */
public class NotepadInfo implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * A string id, so it must be compared with equals, not ==.
	 */
	private String id;
	private String title;
	private String summary;//brief,摘要
	private String content;//HTML正文
	/**
	 * Times are kept as the server's strings; nothing here parses them or applies a time zone.
	 */
	private String createTime;
	private String updateTime;
	/**
	 * Holds the same value as the sortID of the matching NotepadType.
	 */
	private String sortID;//所属分类
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return title;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	public String getSummary() {
		return summary;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getContent() {
		return content;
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
	public void setSortID(String sortID) {
		this.sortID = sortID;
	}
	public String getSortID() {
		return sortID;
	}
	
}
