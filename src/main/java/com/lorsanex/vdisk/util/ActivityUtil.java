/*
 * Gathers static helpers for screens: task cancellation checks, resource lookup, broadcast actions
 * and their filters, file-type icon lookup, network and GPS checks, dp/px conversion, WebView
 * loading and a single reused Toast. The CHANGE_TAB broadcast sent by doChangeTab is the one
 * matched by getChangeTabIntentFilter, and it carries the tab in the "tab_index" extra.
 */
package com.lorsanex.vdisk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorsanex.vdisk.constant.FileType;

import java.util.List;

public class ActivityUtil {

	/**
	 * Shared across all calls of showToast, so a new message replaces the one on screen instead of
	 * queuing another toast.
	 */
	private static Toast mToast;

	/**
	 * Tries to cancel a task that exists and has not finished, and returns true only when that
	 * cancel fails and the task is still not cancelled. Null or finished tasks return false
	 * without calling cancel, because the && chain stops first.
	 */
	public static boolean checkTask(AsyncTask<?, ?, ?> task) {
		boolean exist = false;
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED
				&& !task.cancel(true) && !task.isCancelled()) {
			exist = true;
		} else {
			exist = false;
		}
		return exist;
	}

	/**
	 * Looks up a resource id by name and type in another package's resources. Returns 0 when the
	 * package is not installed or the name is not found.
	 */
	public static int getResourceId(Context context, String idStr, String type,
			String packageName) {
		int resid = 0;
		PackageManager pm = context.getPackageManager();
		try {
			Resources resources = pm.getResourcesForApplication(packageName);
			resid = resources.getIdentifier(idStr, type, packageName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return resid;
	}

	public static IntentFilter getChangeTabIntentFilter() {
		return new IntentFilter("com.lorsanex.vdisk.action.CHANGE_TAB");
	}

	public static void doChangeTab(Activity activity, int index) {
		Intent intent = new Intent("com.lorsanex.vdisk.action.CHANGE_TAB");
		intent.putExtra("tab_index", index);

		activity.sendBroadcast(intent);
	}

	/**
	 * Listens for both logout and finish, while getFinishIntentFilter listens only for finish.
	 */
	public static IntentFilter getExitIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsanex.vdisk.action.LOGGED_OUT");
		intentFilter.addAction("com.lorsanex.vdisk.action.FINISH");
		return intentFilter;
	}

	public static IntentFilter getFinishIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsanex.vdisk.action.FINISH");
		return intentFilter;
	}

	/**
	 * Covers start, completion and failure of uploads and downloads, plus the download
	 * password-error action; progress actions have their own filters.
	 */
	public static IntentFilter getTransferIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsanex.vdisk.action.upload.start");
		intentFilter.addAction("com.lorsanex.vdisk.action.upload.complete");
		intentFilter.addAction("com.lorsanex.vdisk.action.upload.fail");
		intentFilter.addAction("com.lorsanex.vdisk.action.download.start");
		intentFilter.addAction("com.lorsanex.vdisk.action.download.complete");
		intentFilter.addAction("com.lorsanex.vdisk.action.download.fail");
		intentFilter.addAction("com.lorsanex.vdisk.action.download.pwderror");
		return intentFilter;
	}

	public static IntentFilter getDownloadProgressIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsanex.vdisk.action.download.progress");
		return intentFilter;
	}

	public static IntentFilter getUploadProgressIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.lorsanex.vdisk.action.upload.progress");
		return intentFilter;
	}

	/**
	 * Lowercases the type and maps it through FileType.FILETYPEMAP, falling back to the "unknown"
	 * entry when the key is absent or maps to 0. Example: "PDF" is looked up as "pdf". A null type
	 * throws.
	 */
	public static Integer findFileType(String type) {
		type = type.toLowerCase();
		Integer rid = FileType.FILETYPEMAP.get(type);
		if (rid == null || rid == 0) {
			rid = FileType.FILETYPEMAP.get("unknown");
		}
		return rid;
	}

	/**
	 * Same lookup and fallback as findFileType.
	 */
	public static Integer loadFileType(String type) {
		type = type.toLowerCase();
		Integer rid = FileType.FILETYPEMAP.get(type);
		if (rid == null || rid == 0) {
			rid = FileType.FILETYPEMAP.get("unknown");
		}
		return rid;
	}

	/**
	 * Any exception while reading the connectivity state is reported as not connected.
	 */
	public static boolean isNetworkConnected(Context ctx) {
	    try {
	        ConnectivityManager conn = (ConnectivityManager) ctx
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo net = conn.getActiveNetworkInfo();
	        if (net != null &&net.isConnected()) {
	            return true;
	        }
	    } catch (Exception e) {
	        return false;
	    }
	    return false;
	}
	
	public static boolean isGpsEnabled(Context context){
		LocationManager locationManager 
        = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		 List<String> accessibleProviders = locationManager.getProviders(true);
		 return accessibleProviders == null ? false : accessibleProviders.contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Walks every network in array order and lets the last connected mobile or Wi-Fi entry decide;
	 * with none connected it returns true. Example: connected mobile then connected Wi-Fi gives
	 * true, and the reverse order gives false.
	 */
	public static boolean isWifiEnabled(Context context) {
		boolean isWifiConnect = true;    
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);   
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();   
		for (int i = 0; i < networkInfos.length; i++) {   
			if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
				if (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE){
					isWifiConnect = false;
				}
				if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI){
					isWifiConnect = true;
				}
				} 
		}
		return isWifiConnect;
	}
	
	public static int diptopx(Context context,float dpValue) {   
		final float scale = context.getResources().getDisplayMetrics().density;  
		// Adding 0.5 before truncation rounds positive values; at density 1.5, 11dp gives 16.5 +
		// 0.5 = 17 px.
		return (int) (dpValue*scale + 0.5f);
	}  
	
	public static int pxtodip(Context context,float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * 将 #、%、'、? 手动转义后再交给 loadData
	 */
	public static final void webViewLoadData(WebView web, final String html) {
		StringBuilder buf = new StringBuilder(html.length());
		// Each listed character becomes its percent code and all others pass through unchanged, so
		// "50%?" becomes "50%25%3f".
		for (char c : html.toCharArray()) {
			switch (c) {
			case '#':
				buf.append("%23");
				break;
			case '%':
				buf.append("%25");
				break;
			case '\'':
				buf.append("%27");
				break;
			case '?':
				buf.append("%3f");
				break;
			default:
				buf.append(c);
				break;
			}
		}
		web.loadData(buf.toString(), "text/html", "utf-8");
	}
	
	public static void showToast(Context context, String text, int duration) {
		// The Toast is created once with the first context and duration; later calls only change
		// the text, so their duration argument is not applied.
		if (mToast == null) {
			mToast = Toast.makeText(context, text, duration);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

}
