/*
 * Declares one no-argument callback, so implementers decide what a shake triggers.
 */
package com.lorsanex.vdisk.action;

/**
 * View抖动监听器
 */
public interface OnViewShakeListener {
	
	void onViewShake();
}
