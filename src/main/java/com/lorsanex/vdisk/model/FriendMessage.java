/*
 * Bean for one entry of the friend list that FriendParentMessage carries. It is Serializable, like
 * the other reply models, so whole lists can go through Java serialization.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * A friend: login name, nickname and id, and whether it is checked in the share-with-friends
 * list.
 */
public class FriendMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String name;//loginName
	private String nickName;
	private int id;
	/**
	 * Starts false on a new instance. The accessors are setIsCheck and getIsCheck, not the usual
	 * isCheck form.
	 */
	private boolean isCheck;
	
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getNickName() {
		return nickName;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public boolean getIsCheck() {
		return isCheck;
	}
	
}
