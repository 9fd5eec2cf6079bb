/*
 * Intent action strings and related constants shared across the app. They cover finishing, tab
 * changes, logout and each stage of downloads and uploads, plus an extra key for image arrays and
 * three int codes.
 */
package com.lorsanex.vdisk.constant;

public class AppAction {
	public static final String FINISH = "com.lorsanex.vdisk.action.FINISH";
	public static final String CHANGE_TAB = "com.lorsanex.vdisk.action.CHANGE_TAB";
	public static final String DOWNLOAD_PROGRESS = "com.lorsanex.vdisk.action.download.progress";
	public static final String DOWNLOAD_START = "com.lorsanex.vdisk.action.download.start";
	public static final String DOWNLOAD_COMPLETE = "com.lorsanex.vdisk.action.download.complete";
	public static final String DOWNLOAD_PWD_ERROR = "com.lorsanex.vdisk.action.download.pwderror";
	public static final String DOWNLOAD_FAIL = "com.lorsanex.vdisk.action.download.fail";
	public static final String DOWNLOAD_PAUSE = "com.lorsanex.vdisk.action.download.pause";
	public static final String UPLOAD_PROGRESS = "com.lorsanex.vdisk.action.upload.progress";
	public static final String UPLOAD_START = "com.lorsanex.vdisk.action.upload.start";
	public static final String UPLOAD_COMPLETE = "com.lorsanex.vdisk.action.upload.complete";
	public static final String UPLOAD_FAIL = "com.lorsanex.vdisk.action.upload.fail";
	public static final String LOGGED_OUT = "com.lorsanex.vdisk.action.LOGGED_OUT";
	/**
	 * Unlike the others this key is outside the app's action prefix; QueueAdapter uses it as the
	 * extra that carries the image path array.
	 */
	public static final String IMAGES = "com.universalimageloader.IMAGES";
	
	public static final int WIFI_ADDING_NETWORK = 5;
	
	public static final int WIFI_ADDED_NETWORK = 6;
	
	public static final int NO_WIFI_ADDED_NETWORK = 7;
}
