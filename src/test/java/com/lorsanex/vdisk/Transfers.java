/*
 * Helpers shared by the transfer tests. They set up the simulated network and SD card, log in a
 * user with a chosen upload limit, write local files and place files on the backend. They also
 * build queue entries, hand them to the app's transfer service, and read rows of the queue
 * screens. The Queue objects go back to the caller, and the service updates their status in place,
 * which await polls while settling the looper. Helpers that change the backend state do so under
 * its lock.
 */
package com.lorsanex.vdisk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendState;

import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.service.ITransferService;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.StringUtil;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helpers for transfers: the phone's network and SD card, a logged-in user, local files, and
 * queue entries shaped as the app's screens make them.
 */
final class Transfers {

	/** Mounts the SD card and puts the phone on Wi-Fi (mobile data off). */
	static void onWifi() {
		network(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE);
	}

	/** Puts the phone on mobile data (Wi-Fi off). */
	static void onMobile() {
		network(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI);
	}

	private static void network(int on, int off) {
		// The SD card is mounted here, so every test that sets a network also has external
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, on, 0, true,
				NetworkInfo.State.CONNECTED);
		// The other type is marked disconnected and the chosen type connected and active, so the
		// per-type lookup and the active network agree.
		shadowOf(cm).setNetworkInfo(off, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, off,
				0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(on, connected);
		shadowOf(cm).setActiveNetworkInfo(connected);
	}

	/** A new user logged in through LoginActivity (which loads the user's queue into the service). */
	static BackendState.User logIn() throws Exception {
		// 104857600 bytes is 100 × 1024 × 1024, large enough for every file these tests upload.
		return logIn(104857600L);
	}

	/** As {@link #logIn()}, for a user whose upload size limit is maxFileSize. */
	static BackendState.User logIn(long maxFileSize) throws Exception {
		String name = Accounts.newUser("secret1");
		// The limit is set on the server before login, so the app receives it with the login
		// answer.
		Host.backend().state().user(name).maxFileSize = maxFileSize;
		Accounts.logIn(name, "secret1");
		return Host.backend().state().user(name);
	}

	static ITransferService service() {
		return ((App) RuntimeEnvironment.getApplication()).getTransferService();
	}

	/** Deterministic content of the given length. */
	static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// Multiplying by 31 varies neighbouring bytes, and adding i / 251 shifts the pattern
			// so it does not repeat every 256 bytes. For example, i = 1 gives 31, and i = 251
			// gives 7782, stored as 102.
			data[i] = (byte) (i * 31 + i / 251);
		}
		return data;
	}

	/** Writes a file under the app's folder on the SD card. */
	static File localFile(String name, byte[] data) throws IOException {
		// Files go under LOCALPATH's local folder, apart from the per-user folders that downloads
		// write to.
		File file = new File(AppSetting.LOCALPATH + "local/" + name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/**
	 * Queues an upload as FileListActivity.serviceUpload does (url: the folder id), or as
	 * HomepageActivity.serviceUpload does (url "camera").
	 */
	static Queue upload(File file, String url) throws Exception {
		Queue queue = new Queue();
		// A random id from 1000 to 9999; the upload test shows that the service later replaces it
		// with the server's file id.
		queue.setId((int) Math.round(Math.random() * 8999 + 1000));
		// Flag 0 marks an upload here, while download sets flag 1.
		queue.setFlag(0);
		queue.setStartTime(StringUtil.getCurrentTime());
		queue.setEndTime("");
		queue.setUrl(url);
		queue.setLocalPath(file.getPath());
		// The type is the text after the last dot, lowercased: "report.txt" gives "txt", and a
		// name without a dot gives the whole name.
		queue.setFileType(file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase());
		queue.setFileLength(file.length());
		queue.setTransferSize(0L);
		// Status 0 is waiting, as the Wi-Fi test shows for an entry that has not started.
		queue.setStatus(0);
		service().upload(queue);
		return queue;
	}

	/** Puts a file into the user's root folder on the server. */
	static BackendState.Node serverFile(BackendState.User user, String name, byte[] data) throws IOException {
		BackendState state = Host.backend().state();
		synchronized (state) {
			// The node and its blob are both added while the state's lock is held, so other code
			// that takes the lock never finds the node without its content.
			BackendState.Node node = state.addNode(user.loginName, user.rootId, "1", name, data.length);
			node.blobMd5 = state.putBlob(data);
			return node;
		}
	}

	/** Puts a file into a new disk of the user on the server. */
	static BackendState.DiskNode diskFile(BackendState.User user, String name, byte[] data) throws IOException {
		BackendState state = Host.backend().state();
		synchronized (state) {
			// A disk node is made under the user's container first, and the file node goes inside
			// it by the disk's id.
			BackendState.DiskNode disk = state.addDiskNode(user.loginName, user.containerId, "0", "disk", 0);
			BackendState.DiskNode node = state.addDiskNode(user.loginName, disk.id, "1", name, data.length);
			node.blobMd5 = state.putBlob(data);
			return node;
		}
	}

	/**
	 * Queues a download of a server file as FileListActivity.checkIfCopy does, or of a disk file as
	 * MyShareDiskActivity does (marked "fromDisk").
	 */
	static Queue download(BackendState.User user, BackendState.Node node) throws Exception {
		Queue queue = new Queue();
		// A download keeps the server file id as its queue id.
		queue.setId(node.id);
		queue.setFlag(1);
		queue.setStartTime(StringUtil.getCurrentTime());
		// "fromDisk" in the end time marks a disk file; otherwise the field is left empty.
		queue.setEndTime(node instanceof BackendState.DiskNode ? "fromDisk" : "");
		queue.setUrl(node.storeFile);
		queue.setLocalPath(AppSetting.LOCALPATH + user.loginName + "/" + node.fileName);
		queue.setFileType(node.fileType);
		queue.setFileLength(node.fileSize);
		queue.setTransferSize(0L);
		queue.setStatus(0);
		service().download(queue);
		return queue;
	}

	/** Row {@code position} of a queue list as its adapter binds it now. */
	static View row(Activity activity, int listId, int position) {
		Host.settle(100);
		ListView list = (ListView) activity.findViewById(listId);
		// A null convert view makes the adapter build a fresh row, so the text is what it binds
		// now, not a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static int rows(Activity activity, int listId) {
		Host.settle(100);
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	/** The position of the row showing this file name, or -1. */
	static int position(Activity activity, int listId, String name) {
		// The row count is read again on each pass, and each read settles the looper first.
		for (int i = 0; i < rows(activity, listId); i++) {
			View row = row(activity, listId, i);
			if (((TextView) row.findViewById(R.id.filename)).getText().toString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Presses the confirm button of the dialog shown last. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(300);
	}

	/** Runs the looper until the entry's status is one of those given, or about 10 s have passed. */
	static int await(Queue queue, int... statuses) {
		// 100 rounds of 100 ms give roughly 10 s. On timeout the current status is returned, so
		// the caller's assertion shows what it was.
		for (int i = 0; i < 100; i++) {
			Host.settle(100);
			for (int s : statuses) {
				if (queue.getStatus() == s) {
					// The status is set before its broadcast and table update go out.
					Host.settle(300);
					return s;
				}
			}
		}
		return queue.getStatus();
	}
}
