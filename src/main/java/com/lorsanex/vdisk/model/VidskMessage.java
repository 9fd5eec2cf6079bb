/*
 * Holds the disk-space and count figures that VdiskParser copies from JSON. Each value is kept as
 * the raw string received, empty when the key was absent, so callers must convert it before doing
 * arithmetic. It implements BaseType so a Parser can return it.
 */
package com.lorsanex.vdisk.model;

import java.io.Serializable;

public class VidskMessage implements BaseType,Serializable{

	private static final long serialVersionUID = 1L;
	private String pSpace;//diskSpace,就是网盘空间,最大空间
	private String usedPSpace;//usedDiskSpace,已经使用的空间
	private String fCount;//folderCount,文件夹的总个数
	private String tCount;//fileCount,文件的总个数
	
	public void setPSpace(String pSpace) {
		this.pSpace = pSpace;
	}
	public String getPSpace() {
		return pSpace;
	}
	public void setUsedPSpace(String usedPSpace) {
		this.usedPSpace = usedPSpace;
	}
	public String getUsedPSpace() {
		return usedPSpace;
	}
	public void setFCount(String fCount) {
		this.fCount = fCount;
	}
	public String getFCount() {
		return fCount;
	}
	public void setTCount(String tCount) {
		this.tCount = tCount;
	}
	public String getTCount() {
		return tCount;
	}
	
	
}
