/*
 * Launches one of two companion apps, a reader or a file-transfer app, by explicit component. If
 * the app is absent or reports a fixed version code, it instead hands off to UpdateReadUtil to
 * fetch that app's package. Both start methods store the context in a static field first, because
 * getAppVersionCode reads that field to query the PackageManager. The flagged overload forwards
 * proxy settings and credentials as intent extras. The two-argument overload targets only the
 * transfer app and sends only user and pwd.
 */
package com.lorsanex.appinsert;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class FileTransferInterface 
{
	/**
	 * These URLs and file names are paired by flag and passed to readDownload: flag 1 uses
	 * UPDATE_URL with UPDATE_NAME, and flag 2 uses UPDATE_URL_TRANSFER with TRANSFER_UPDATE_NAME.
	 */
	public static final String UPDATE_URL = "http://api.updates.example/vdiskapi/cloudNewsVersionApk.json";
	public static final String UPDATE_URL_TRANSFER = "http://api.updates.example/vdiskapi/versionTransferFileApk.json";
	private static final String UPDATE_NAME = "CloudReader.apk";
	private static final String TRANSFER_UPDATE_NAME = "FileTransfer.apk";
	
	public static final String COMPONENT = "com.lorsanex.cloudread";
	public static final String ACTIVITY = "com.lorsanex.cloudread.ReaderProActivity";
	
	public static final String PACKAGE = "com.lorsanex.filetransfer";
	public static final String ACTIVITY_TRANSFER = "com.lorsanex.filetransfer.TransferFileActivity";
	
	/**
	 * This is static so that getAppVersionCode can reach it. It is overwritten on each start call
	 * and must be set before any version check.
	 */
	private static Context mContext;
	/**
	 * 阅读器接口
	 * @param context 上下文环境
	 * @param flag 1 阅读器, 2 文件传输
	 * @param user 当前用户名
	 * @param pwd 当前用户密码
	 * @param isProxyOpen 是否是代理上网
	 * @param host 代理的域名
	 * @param port 端口号
	 * */
	public static void start(Context context,int flag,String user,String pwd,boolean isProxyOpen,String host,int port)
	{
		mContext = context;
		Intent mIntent = new Intent();
		// Any flag other than 1 or 2 sets no component. If that launch throws
		// ActivityNotFoundException, the catch sends it to the transfer download.
		switch(flag)
		{
		case 1:
			// A missing package yields 0 from getAppVersionCode, which does not match. Control
			// then falls through to the launch attempt and its catch.
			if(getAppVersionCode(COMPONENT)==20130312)
			{
				UpdateReadUtil util = UpdateReadUtil.getinstance();
				util.readDownload(context, UPDATE_URL, isProxyOpen, host, port, 0,UPDATE_NAME);
				return;
			}
			ComponentName comp = new ComponentName(COMPONENT, ACTIVITY);
			mIntent.setComponent(comp);
			break;
		case 2:
			if(getAppVersionCode(PACKAGE)==20130312)
			{
				UpdateReadUtil util = UpdateReadUtil.getinstance();
				util.readDownload(context, UPDATE_URL_TRANSFER, isProxyOpen, host, port, 0,TRANSFER_UPDATE_NAME);
				return;
			}
			ComponentName comp1 = new ComponentName(PACKAGE, ACTIVITY_TRANSFER);
			mIntent.setComponent(comp1);
			break;
		}
		mIntent.setAction("android.intent.action.MAIN");
		mIntent.putExtra("isProxyOpen", isProxyOpen);
		mIntent.putExtra("host", host);
		mIntent.putExtra("port", port);
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);
		try {
			// 目标应用存在时直接跳转
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			// 该包不存在
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			if(flag==1)
			{
				util.readDownload(context, UPDATE_URL, isProxyOpen, host, port, 0,UPDATE_NAME);
			}
			else
			{
				util.readDownload(context, UPDATE_URL_TRANSFER, isProxyOpen, host, port, 0,TRANSFER_UPDATE_NAME);
			}
		}

	}
	
	/**
	 * 阅读器接口
	 * @param context 上下文环境
	 * @param user 当前用户名
	 * @param pwd 当前用户密码
	 * */
	public static void start(Context context,String user,String pwd)
	{
		mContext = context;
		if(getAppVersionCode(PACKAGE)==20130312)
		{
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			util.readDownload(context, UPDATE_URL_TRANSFER, false, "", 0, 0,TRANSFER_UPDATE_NAME);
			return;
		}
		Intent mIntent = new Intent();
		ComponentName comp = new ComponentName(PACKAGE, ACTIVITY_TRANSFER);
		mIntent.setComponent(comp);
		mIntent.setAction("android.intent.action.MAIN");
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);
		try {
			// 目标应用存在时直接跳转
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			// 该包不存在
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			util.readDownload(context, UPDATE_URL_TRANSFER, false, "", 0, 0,TRANSFER_UPDATE_NAME);
		}

	}
	
	/**
	 * 获得对方版本号
	 */
	private static int getAppVersionCode(String appPackageName)
	{
	    PackageInfo info = null;
	    try
	    {
	        info = mContext.getPackageManager().getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        e.printStackTrace();
	    }
	    // A NameNotFoundException leaves info null, so an uninstalled package reports version code
	    // 0.
	    return info == null ? 0 : info.versionCode;
	}
}
