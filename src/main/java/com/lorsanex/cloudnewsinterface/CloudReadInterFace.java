/*
 * Launches the reader app's main activity by explicit package and class, passing login credentials
 * and, in one overload, proxy settings as intent extras. When the installed reader reports one
 * particular version code, or when the launch fails because no such activity exists, it hands off
 * to UpdateReadUtil's notification-bar download instead. Both start overloads first store the
 * caller's Context in a static field, because getAppVersionCode reads that field and so must run
 * after the assignment.
 */
package com.lorsanex.cloudnewsinterface;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class CloudReadInterFace
{
    /**
     * Overwritten by every start call and read only by getAppVersionCode, so it holds whichever
     * Context was passed last.
     */
    private static Context mContext;
    public static final String ACTIVITY = "com.lorsanex.cloudread.ReaderProActivity";

    public static final String COMPONENT = "com.lorsanex.cloudread";

	// 设置自有服务器地址
    public static final String UPDATE_URL = "http://update.example/vdiskapi/cloudNewsVersionApk.json";
    
    
    /**
     * 通过代理打开阅读器，未安装或版本过旧时下载安装包
     */
	public static void start(Context context, String user, String pwd,
			boolean isProxyOpen, String host, int port) {
		mContext = context;
		// A package that is not installed yields 0 here, which does not match, so control falls
		// through to the launch attempt; its ActivityNotFoundException then triggers the same
		// download.
		if(getAppVersionCode(COMPONENT)==20130312){
			UpdateReadUtil mUpdateReadUtil = UpdateReadUtil.getinstance();
			// The trailing int argument selects the six-parameter notification-bar overload of
			// readDownload rather than the progress-dialog one.
			mUpdateReadUtil.readDownload(context, UPDATE_URL, isProxyOpen, host, port, 0);
			return;
		}

		Intent mIntent = new Intent();
		ComponentName comp = new ComponentName(COMPONENT, ACTIVITY);
		mIntent.setComponent(comp);
		mIntent.setAction(Intent.ACTION_MAIN);
		// The launched activity receives these values under the extra keys isProxyOpen, host,
		// port, user and pwd.
		mIntent.putExtra("isProxyOpen", isProxyOpen);
		mIntent.putExtra("host", host);
		mIntent.putExtra("port", port);
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);
		try {
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			UpdateReadUtil mUpdateReadUtil = UpdateReadUtil.getinstance();
			mUpdateReadUtil.readDownload(context, UPDATE_URL, isProxyOpen, host, port, 0);
		}
	}

    /**
     * 打开阅读器，未安装或版本过旧时下载安装包
     */
	public static void start(Context context, String user, String pwd) {
		mContext = context;
		if(getAppVersionCode(COMPONENT)==20130312){
			UpdateReadUtil mUpdateReadUtil = UpdateReadUtil.getinstance();
			// With no proxy, the empty host and port 0 are only copied into UpdateReadUtil's
			// static fields; createHttpClient reads them only when isProxyOpen is true.
			mUpdateReadUtil.readDownload(context, UPDATE_URL, false, "", 0, 0);
			return;
		}

		Intent mIntent = new Intent();
		ComponentName comp = new ComponentName(COMPONENT, ACTIVITY);
		mIntent.setComponent(comp);
		mIntent.setAction(Intent.ACTION_MAIN);
		mIntent.putExtra("user", user);
		mIntent.putExtra("pwd", pwd);
		try {
			context.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			UpdateReadUtil mUpdateReadUtil = UpdateReadUtil.getinstance();
			mUpdateReadUtil.readDownload(context, UPDATE_URL, false, "", 0, 0);
		}
	}
	
	/**
	 * 获取指定应用版本信息
	 * @param appPackageName 应用包名
	 * @return APK版本号　VersionCode，未安装时为 0
	 */
	private static int getAppVersionCode(String appPackageName) {
		PackageInfo pi;
		try {
			// NameNotFoundException, thrown when the package is absent, is turned into a null info
			// and so a return of 0.
			pi = mContext.getPackageManager().getPackageInfo(appPackageName,
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			pi = null;
			e.printStackTrace();
		}
		return pi == null ? 0 : pi.versionCode;
	}
}
