/*
 * A mutable holder with a getter and setter per field and no checks, Serializable with a fixed
 * serialVersionUID so it can be passed as one object. DiskMessage declares these same fields with
 * the same names and defaults.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

/**
 * A file or folder of the personal cloud disk, or a local file row of the upload browser
 * (publicUrl then holds the local path). Strings default to "" because callers compare them
 * with equals. isCheck and isShow are UI state only: isShow false marks the "home" and "up"
 * navigation rows.
 */
public class FileInfo implements BaseType,Serializable{

	/**
	 * Kept fixed so that objects serialized before a field is added still read back, with the
	 * added field taking its default.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * An unset id reads as 0, the same value an entry with id 0 would have.
	 */
	private int fileID;//id
	private int parentID;//parentId
	private int folderLevel;//forderLevel
	private boolean isFolder;//type为"0"时是文件夹
	private String createTime = "";
	/**
	 * For a local row this is a file path rather than a URL.
	 */
	private String publicUrl = "";
	private String fileType = "";
	/**
	 * Text such as "2048", so it must be parsed before sizes are compared or summed.
	 */
	private String fileSize = "";//字节数,保留为文本
	private String fileName = "";
	private String accessPwd = "";//accessPsw
	private String storeFile = "";
	private boolean isCheck;
	/**
	 * Defaults to false, which by the rule above makes a fresh object look like a navigation row
	 * until setIsShow(true) is called.
	 */
	private boolean isShow;
	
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
	
}
