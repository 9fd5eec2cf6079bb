package com.umeng.fb;

/** Stand-in for the feedback SDK's NotificationType: the one constant the app passes. */
public enum NotificationType {
	NotificationBar
}
