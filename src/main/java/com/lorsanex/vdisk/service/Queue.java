/*
 * One transfer entry. It is carried in the service list and written field by field to a Parcel.
 * The fields must be read back from the Parcel in exactly the order they are written.
 */
package com.lorsanex.vdisk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the transfer queue, mirroring a row of the queue table (without USER). flag is 0
 * for an upload and 1 for a download; status is 0 waiting, 1 running, 2 paused, 3 cancelled,
 * 4 done, 5 failed, 6 restart requested.
 */
public class Queue implements Parcelable {

	private int id;
	private int flag;
	private String startTime;
	private String endTime;
	private String url;
	private String localPath;
	private String fileType;
	/**
	 * Both are byte counts, held as long so files above 2 GB fit.
	 */
	private long fileLength;
	private long transferSize;
	/**
	 * Defaults to 0, and flag defaults to 0 too, so a new Queue starts as a waiting upload until
	 * these are set.
	 */
	private int status;

	public Queue() {
	}

	/**
	 * Reads in the same order that writeToParcel writes. A field added to one but not the other
	 * shifts every later value.
	 */
	private Queue(Parcel in) {
		id = in.readInt();
		flag = in.readInt();
		startTime = in.readString();
		endTime = in.readString();
		url = in.readString();
		localPath = in.readString();
		fileType = in.readString();
		fileLength = in.readLong();
		transferSize = in.readLong();
		status = in.readInt();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getTransferSize() {
		return transferSize;
	}

	public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(flag);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(url);
		dest.writeString(localPath);
		dest.writeString(fileType);
		dest.writeLong(fileLength);
		dest.writeLong(transferSize);
		dest.writeInt(status);
	}

	/**
	 * Android finds this field by its exact name, public static CREATOR, when it rebuilds Queue
	 * objects from a Parcel.
	 */
	public static final Creator<Queue> CREATOR = new Creator<Queue>() {

		@Override
		public Queue createFromParcel(Parcel source) {
			return new Queue(source);
		}

		@Override
		public Queue[] newArray(int size) {
			return new Queue[size];
		}
	};
}
