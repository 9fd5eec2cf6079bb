/*
 * Holder for the whole friend list reply: the status fields plus a Group of FriendMessage entries.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * Friend list reply: code ("200" success), message (from description) and the friends.
 */
public class FriendParentMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String code;
	private String message;
	/**
	 * Null until setRelationList is called, so callers can't assume an empty Group here.
	 */
	private Group<FriendMessage> relationList;
	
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
	public void setRelationList(Group<FriendMessage> relationList) {
		this.relationList = relationList;
	}
	public Group<FriendMessage> getRelationList() {
		return relationList;
	}
	
}
