/*
 * Builds the shared yes/no dialogs and wires each confirm button to an action. Quitting sends the
 * FINISH broadcast and finishes the caller. Clearing and deleting go through the bound
 * ITransferService, taken from the App application object. createClearDialog asks the service for
 * its queue before showing anything, and its return value tells whether a dialog appeared. The
 * clear and delete calls run later, only when the user confirms. The context's application context
 * must be an App, or the casts throw ClassCastException.
 */
package com.lorsanex.vdisk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.RemoteException;

import com.lorsanex.vdisk.constant.AppAction;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;

import java.util.List;

/**
 * Builds the confirm dialogs shared by several screens: quitting the app, clearing a transfer list
 * and deleting one transfer entry.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	/**
	 * Returns the quit confirm dialog, not yet shown. Confirm sends the FINISH broadcast, which
	 * every BaseActivity finishes on, and finishes the given activity itself, which may not be a
	 * BaseActivity. The transfer service keeps running.
	 */
	public static Dialog createQuitDialog(final Activity a) {
		return new AlertDialog.Builder(a)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						a.sendBroadcast(new Intent(AppAction.FINISH));
						a.finish();
					}
				})
				.setNegativeButton("取消", null)
				.create();
	}

	/**
	 * index as in ITransferService.clearQueueList: 0 unfinished uploads, 1 finished uploads, 2
	 * unfinished downloads, 3 finished downloads. When that group is empty, or the service is not
	 * bound yet, nothing is shown and false is returned. Otherwise a confirm dialog is shown whose
	 * confirm clears the group.
	 */
	public static boolean createClearDialog(Context c, final int index) {
		final ITransferService service = ((App) c.getApplicationContext()).getTransferService();
		if (service == null) {
			return false;
		}
		List<Queue> queueList = null;
		// A failed remote call leaves queueList null, so it ends like an unbound service: false
		// and no dialog.
		try {
			queueList = service.getQueueList();
		} catch (RemoteException e) {
		}
		if (queueList == null) {
			return false;
		}
		// Example: index 3 gives flag 1 and finished true, so the loop looks for a download entry
		// with status 4. Index 0 gives flag 0 and finished false, so any upload with another
		// status matches.
		int flag = index < 2 ? 0 : 1;
		boolean finished = index == 1 || index == 3;
		boolean hasEntry = false;
		// One matching entry is enough to offer the dialog; what clearing removes is up to the
		// service.
		for (Queue queue : queueList) {
			if (queue.getFlag() == flag && (queue.getStatus() == 4) == finished) {
				hasEntry = true;
				break;
			}
		}
		if (!hasEntry) {
			return false;
		}
		String message = finished ? "确定要清空已完成的记录吗？" : "确定要清空未完成的任务吗？";
		new AlertDialog.Builder(c)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The index is passed on unchanged; the group test above only decides
							// whether to ask.
							service.clearQueueList(index);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", null)
				.create()
				.show();
		return true;
	}

	/**
	 * Shows a confirm dialog whose confirm removes the queue entry with this id; for a download
	 * the service also deletes the local file.
	 */
	public static void createDeleteDialog(final Context c, final int queueId) {
		new AlertDialog.Builder(c)
				.setTitle("提示")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage("确定要删除该任务吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The service is looked up at click time, not when the dialog is built, so
						// a binding made or lost while the dialog is open is seen. With no service
						// the tap does nothing.
						ITransferService service = ((App) c.getApplicationContext()).getTransferService();
						if (service == null) {
							return;
						}
						try {
							service.cancelQueue(queueId);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", null)
				.create()
				.show();
	}
}
