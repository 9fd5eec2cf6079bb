/*
 * A mutable holder with a getter and setter per field and no checks or logic. It carries
 * FileInfo's thirteen fields under the same names and defaults, plus three of its own. Being
 * Serializable with a fixed serialVersionUID, it can be written out and read back as one object.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * An entry of a shared disk (own or a friend's), or a local file row of the disk upload browser
 * (publicUrl then holds the local path). Same fields as FileInfo, plus the friends it is shared
 * with, its owner and its status (30 private, 20 shared with friends). Strings default to ""
 * because callers compare them with equals.
 */
public class DiskMessage implements BaseType,Serializable{

	/**
	 * Kept fixed so that objects serialized before a field is added still read back, with the new
	 * field taking its default.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Numeric ids and the level default to 0 when never set.
	 */
	private int fileID;//id
	private int parentID;//parentId
	private int folderLevel;//forderLevel
	private boolean isFolder;//type为"0"时是文件夹
	private String createTime = "";//取自updateTime
	/**
	 * Holds a remote URL or, for local rows, a file path; nothing in the object says which.
	 */
	private String publicUrl = "";
	private String fileType = "";
	/**
	 * Text, so sizes must be parsed before comparing or adding: "1024", not 1024.
	 */
	private String fileSize = "";//字节数,保留为文本
	private String fileName = "";
	private String accessPwd = "";//accessPsw
	private String storeFile = "";
	/**
	 * isCheck and isShow start false, so a new entry stays unchecked until a setter changes it.
	 */
	private boolean isCheck;
	private boolean isShow;
	/**
	 * Raw JSON text, not parsed here; "" means no list was set.
	 */
	private String friendNames = "";//JSON数组文本 [{"friendName":...}]
	private String userName = "";//所有者
	/**
	 * Stored as given; the setter accepts any int, not only 30 or 20.
	 */
	private int status;//30:私有,20:好友共享
	
	public void setFileID(int fileID) {
		this.fileID = fileID;
	}
	public int getFileID() {
		return fileID;
	}
	public void setParentID(int parentID) {
		this.parentID = parentID;
	}
	public int getParentID() {
		return parentID;
	}
	public void setFolderLevel(int folderLevel) {
		this.folderLevel = folderLevel;
	}
	public int getFolderLevel() {
		return folderLevel;
	}
	public void setIsFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}
	public boolean isFolder() {
		return isFolder;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setPublicUrl(String publicUrl) {
		this.publicUrl = publicUrl;
	}
	public String getPublicUrl() {
		return publicUrl;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileName() {
		return fileName;
	}
	public void setAccessPwd(String accessPwd) {
		this.accessPwd = accessPwd;
	}
	public String getAccessPwd() {
		return accessPwd;
	}
	public void setStoreFile(String storeFile) {
		this.storeFile = storeFile;
	}
	public String getStoreFile() {
		return storeFile;
	}
	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	public boolean getIsCheck() {
		return isCheck;
	}
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}
	public boolean getIsShow() {
		return isShow;
	}
	
	public void setFriendNames(String friendNames) {
		this.friendNames = friendNames;
	}
	public String getFriendNames() {
		return friendNames;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return userName;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	
}
