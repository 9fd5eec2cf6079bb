/*
 * Sets up process-wide state when the application starts: the version name, a QuareManager built
 * from it, a binding to the transfer service and the global ImageLoader. Image downloads go
 * through the shared QuareManager.mHttpClient, so the proxy and credentials that setProxy writes
 * onto that client also apply to images. The transfer service reference is filled in
 * asynchronously once the binding connects.
 */
package com.lorsanex.vdisk.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.service.ITransferService;

import java.io.File;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.conn.params.ConnRoutePNames;

public class App extends Application {
	
	private static final boolean DEBUG = false;
	private static final String TAG = "App";
	
	private QuareManager mQuareManager;
	private ITransferService mTransferService;
	private String mVersion = null;

	private static final String PACKAGE_NAME = "com.lorsanex.vdisk";

	/**
	 * The version is read first because QuareManager takes it in its constructor.
	 */
	public void onCreate() {
		super.onCreate();
		mVersion = getVerName(this);
		mQuareManager = new QuareManager(mVersion);
		Intent intent = new Intent("com.lorsanex.vdisk.service.Transfer_Service");
		intent.setPackage(PACKAGE_NAME);
		// Binding is asynchronous, so getTransferService returns null until onServiceConnected
		// runs.
		bindService(intent, mConnection, BIND_AUTO_CREATE);
		
		SharedPreferencesUtil setting = new SharedPreferencesUtil(this);
		// The image disk cache lives under a per-user folder named from the stored "username"
		// preference.
		File cacheDir = new File(AppSetting.LOCALPATH+setting.readString("username") + "/" + "imagecache/");
		// Five threads with LIFO order mean the most recently requested images load first, and the
		// disc cache has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(5)
		.discCache(new UnlimitedDiscCache(cacheDir))
		.threadPriority(Thread.NORM_PRIORITY)
		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.imageDecoder(new BaseImageDecoder())
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple()) 
		.enableLogging()
		.imageDownloader(new HttpClientImageDownloader(getApplicationContext(), QuareManager.mHttpClient))
		.build();
		ImageLoader.getInstance().init(config);
	}

	public QuareManager getQuareManager() {
		return mQuareManager;
	}

	public ITransferService getTransferService() {
		return mTransferService;
	}

	/**
	 * onServiceDisconnected leaves mTransferService as it was.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mTransferService = ITransferService.Stub.asInterface(service);
		}
	};
	private String ip;
	
	/**
	 * Applies or removes the proxy on the shared HTTP client using the preferences "proxy_open",
	 * "proxy_ip", "proxy_port", "proxy_username" and "proxy_password". Credentials are set only
	 * when both username and password are non-empty, and they are scoped to that host and port.
	 */
	public void setProxy(){
		SharedPreferencesUtil util = new SharedPreferencesUtil(this);
		boolean isProxyOpen = util.isActive("proxy_open",false);
		if(isProxyOpen){
			final String ip = util.readString("proxy_ip");
			final int port = util.readInt("proxy_port");
			HttpHost proxy = new HttpHost(ip, port);
			QuareManager.mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			
			final String username = util.readString("proxy_username");
			final String password = util.readString("proxy_password");
			if(!username.equals("") && !password.equals("")){
				AuthScope authscope = new AuthScope(ip,port);
				Credentials credentials = new UsernamePasswordCredentials(username,password);
				QuareManager.mHttpClient.getCredentialsProvider().setCredentials(authscope, credentials);
			}else{
				// Cleared credentials are no longer sent to the proxy.
				QuareManager.mHttpClient.getCredentialsProvider().setCredentials(new AuthScope(ip,port), null);
			}
			
		
		}else{
			// Setting DEFAULT_PROXY to null returns the client to direct connections.
			QuareManager.mHttpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null); 
		}
		
	}

	/**
	 * [获取应用程序版本名称信息]
	 * 
	 * @param context
	 * @return 当前应用的版本名称
	 */
	public static String getVerName(Context context) {
		// NameNotFoundException is rethrown as a RuntimeException, so callers need no checked
		// handling.
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					PACKAGE_NAME, 0);
			return pi.versionName;
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns versionCode as decimal text, so 12 becomes "12"; like getVerName, it throws
	 * unchecked when the package is not found.
	 */
	public static String getVerCode(Context context) {
		String verCode = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					PACKAGE_NAME, 0);
			verCode = ((Integer) pi.versionCode).toString();
		} catch (NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return verCode;
	}

}
