package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the feedback SDK's UMFeedbackService: only the members the app calls. The feedback
 * service is an outside server that can't be reached here; opening it leaves a log line.
 */
public class UMFeedbackService {

	private static final String TAG = "UMFeedbackService";

	/**
	 * Empty here; the real SDK announces new replies.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		Log.i(TAG, "feedback opened");
	}
}
