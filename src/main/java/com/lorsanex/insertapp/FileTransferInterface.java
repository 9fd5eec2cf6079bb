/*
 * Launches one of two companion apps by explicit component, passing account and proxy settings as
 * intent extras, and otherwise downloads that app's installer through the shared UpdateReadUtil
 * instance. Each start method first stores the context, because the version lookup reads it. It
 * then checks the installed version code. If the code equals 20130312, it goes straight to
 * download; otherwise it tries to launch, and an ActivityNotFoundException also leads to download.
 * The three-argument start serves only the transfer app, while the flag variant chooses between
 * the reader and the transfer app.
 */
package com.lorsanex.insertapp;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 此为文件传输接口，用java实现<br>
 * 用于在第三方Android应用中调用“云端传送”及新华云新闻的功能<br>
 * 
 * 调用方式：<br>
 * 1.调用静态方法start(...)启动对应的应用<br>
 * 2.若对应应用未安装或版本号为20130312，则会下载安装包<br>
 */


public class FileTransferInterface { 
	
	public static final String PACKAGE = "com.lorsanex.filetransfer";	
	public static final String ACTIVITY_TRANSFER = "com.lorsanex.filetransfer.TransferFileActivity";	
	public static final String COMPONENT = "com.lorsanex.cloudread";	
	public static final String ACTIVITY = "com.lorsanex.cloudread.ReaderProActivity";	
	/**
	 * Static and overwritten by every start call; getAppVersionCode reads it, so it must be set
	 * before the version check runs.
	 */
	private static Context mContext;
	/******需要更新的********/
	private static final String UPDATE_NAME = "XinhuaCloudNews.apk";
	private static final String TRANSFER_UPDATE_NAME = "FileTransfer.apk";
	public static final String UPDATE_URL = "http://api.home.news.cn/vdiskapi/cloudNewsVersionApk.json";//新华云新闻
	public static final String UPDATE_URL_TRANSFER = "http://api.home.news.cn/vdiskapi/versionTransferFileApk.json";//云传送


	/**
	 * 开始启动操作云端传送的应用块,<br>
	 * 直接启动云端传送的activity<br>
	 * 启动失败时下载云端传送安装包<br>
	 */
	public static void start(Context context,String user,String pwd) {
		mContext=context;
		// A missing package yields 0 here, so this branch fires only for an installed copy; an
		// absent app falls through and fails at startActivity instead.
		if (getAppVersionCode(PACKAGE) == 20130312) {//版本号为20130312时下载更新
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			// This path never uses a proxy: the proxy flag is false, the host is empty and the
			// port is 0.
			util.readDownload(context, UPDATE_URL_TRANSFER, false, "", 0, 0,TRANSFER_UPDATE_NAME);
			return;
		}
		Intent mIntent = new Intent();
		// 设置要启动的应用程序
		ComponentName comp = new ComponentName(PACKAGE,
				ACTIVITY_TRANSFER);
		mIntent.setComponent(comp);
		mIntent.setAction("android.intent.action.MAIN");
		
		// The receiving activity must read these exact extra keys.
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);

		// If the component is not installed, startActivity throws ActivityNotFoundException, and
		// the catch downloads the installer instead of reporting an error.
		try {
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			util.readDownload(context, UPDATE_URL_TRANSFER, false,
					"", 0, 0,TRANSFER_UPDATE_NAME);
		}
	}

	/**
	 * 开始启动操作云端传送及云端阅读的应用块<br>
	 * 
	 * @param flag
	 *            -表示是进入哪个模块，1表具体阅读主界面，2表示云端传送
	 * @param host
	 *            -需要传入代理的IP地址并通过isProxyOpen打开
	 * @param port
	 *            -代理“端口”，需要通过isProxyOpen打开
	 * @param isProxyOpen
	 *            -如果为false表示使用本机默认网络，则host，port都无效
	 * @param user
	 *            --传入用户帐号
	 * @param pwd
	 *            -传入用户密码
	 */
	public static void start(Context context, int flag, String user,String pwd,boolean isProxyOpen, String host, int port) {
		
		mContext=context;
		Intent mIntent = new Intent();
		// Any flag other than 1 or 2 sets no component; if the launch then fails, the catch takes
		// its else branch and downloads the transfer package.
		switch (flag) {
		case 1: {//跳转到进入具体阅读主界面
			if (getAppVersionCode(COMPONENT) == 20130312) {//版本号为20130312时下载更新
				UpdateReadUtil util = UpdateReadUtil.getinstance();
				util.readDownload(context, UPDATE_URL, isProxyOpen, host, port, 0,UPDATE_NAME);
				return;
			}
			ComponentName comp = new ComponentName(COMPONENT,
					ACTIVITY);
			// 设置要启动的应用程序
			mIntent.setComponent(comp);
			break;
		}

		case 2: {//跳转到进入云传送
			if (getAppVersionCode(PACKAGE) == 20130312) {//版本号为20130312时下载更新
				UpdateReadUtil util = UpdateReadUtil.getinstance();
				util.readDownload(context, UPDATE_URL_TRANSFER, isProxyOpen, host, port,0,TRANSFER_UPDATE_NAME);
				return;
			}
			ComponentName comp1 = new ComponentName(PACKAGE,
					ACTIVITY_TRANSFER);
			// 设置要启动的应用程序
			mIntent.setComponent(comp1);
			break;
		}
		}
		// Proxy values are passed even when isProxyOpen is false, so the receiving app must check
		// that flag before using host and port.
		mIntent.setAction("android.intent.action.MAIN");
		mIntent.putExtra("isProxyOpen", isProxyOpen);
		mIntent.putExtra("host", host);
		mIntent.putExtra("port", port);
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);

		try {
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			UpdateReadUtil util = UpdateReadUtil.getinstance();
			if (flag == 1) {
				util.readDownload(context, UPDATE_URL, isProxyOpen, host,
						port, 0,UPDATE_NAME);
			} else {
				util.readDownload(context, UPDATE_URL_TRANSFER, isProxyOpen, host,
						port, 0,TRANSFER_UPDATE_NAME);
			}
		}
	}

	/**
	 * 获取指定应用的版本号
	 * 
	 * @return 指定应用的版本号，未安装时返回0
	 */
	private static int getAppVersionCode(String appPackageName) {
		PackageInfo packageInfo = null;

		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(
					appPackageName, PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		// Example: an absent package throws NameNotFoundException, leaves packageInfo null and
		// returns 0, which never equals 20130312.
		return packageInfo == null ? 0 : packageInfo.versionCode;
	}
}
