package com.umeng.api.sns;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the social-share SDK's UMSnsService: only the members the app calls. The social
 * networks can't be reached here; each share leaves a log line with its target and text.
 */
public class UMSnsService {

	private static final String TAG = "UMSnsService";

	public static void shareToTenc(Context context, String text, Object data) {
		Log.i(TAG, "share to tenc: " + text);
	}

	public static void shareToRenr(Context context, String text, Object data) {
		Log.i(TAG, "share to renr: " + text);
	}

	public static void shareToSina(Context context, String text, Object data) {
		Log.i(TAG, "share to sina: " + text);
	}
}
