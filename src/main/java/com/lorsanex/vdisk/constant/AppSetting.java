/*
 * Build-time switches and fixed names, plus the root folder for local files.
 */
package com.lorsanex.vdisk.constant;

import android.os.Environment;

public class AppSetting {
	/**是否测试服务器*/
	public static final boolean TEST = false;
	/**是否调试模式*/
	public static final boolean DEBUG = false;
	
	public static final boolean PARSER_DEBUG = false;
	
	/**
	 * Also names the folder under external storage that LOCALPATH points to, with a trailing
	 * slash.
	 */
	public static final String APP_NAME = "XinhuaClouddisk";

	public static final String UPDATE_NAME = "XinhuaYunpanSetup.apk";

	public static final String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY";

	public static final String FROM = "Android客户端";
	// 本地存储路径
	public static final String LOCALPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+APP_NAME+"/";
}
