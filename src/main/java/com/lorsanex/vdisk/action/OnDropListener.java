/*
 * Callback pair for a drag-and-drop: a start signal, then the source and target positions.
 */
package com.lorsanex.vdisk.action;

public interface OnDropListener {
	public void onStart();
	public void onDrop(int from, int to, int mPointToPosition);
}
