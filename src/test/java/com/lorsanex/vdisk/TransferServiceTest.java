/*
 * Runs real uploads and downloads through the app's transfer service against the test backend, on
 * a simulated Wi-Fi network. Transfers builds the queue entries the way the screens do. Each test
 * logs in a fresh user and queues work, then waits with Transfers.await for done status 4 or
 * failed status 5. It then checks the bytes on the server or on disk, the queue table, the info
 * table and the toast.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import backend.BackendState;

import com.lorsanex.vdisk.db.QueueColumn;
import com.lorsanex.vdisk.db.VdiskInfoColumn;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Transfers.onWifi();
	}

	/** J44 upload and J45: MD5 check, multipart body, the file on the server, the queue row done, a toast. */
	@Test
	public void uploadSendsTheFileAndMarksItDone() throws Exception {
		BackendState.User user = Transfers.logIn();
		byte[] data = Transfers.bytes(30000);
		File file = Transfers.localFile("report.txt", data);
		Queue queue = Transfers.upload(file, String.valueOf(user.rootId));
		assertEquals(4, Transfers.await(queue, 4, 5));
		BackendState.Node node = null;
		// The user's starting files are listed too, so the loop keeps the node whose name matches
		// the upload.
		for (BackendState.Node n : Host.backend().state().nodesOf(user.loginName)) {
			if (n.fileName.equals("report.txt")) {
				node = n;
			}
		}
		assertArrayEquals(data, Host.backend().state().blob(node.blobMd5));
		// The service replaces the random queue id with the server file id followed by 666; for
		// example, node 12 gives 12666.
		assertEquals(Integer.parseInt(node.id + "666"), queue.getId());
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(QueueColumn.CONTENT_URI, null,
				"ID=?", new String[] { String.valueOf(queue.getId()) }, null);
		assertTrue(row.moveToFirst());
		// The queue table row under that new id must also hold status 4.
		assertEquals(4, row.getInt(row.getColumnIndex("STATUS")));
		row.close();
		assertEquals("report.txt上传完成", ShadowToast.getTextOfLatestToast());
		// The uploaded file must also be recorded exactly once, under its id and parent folder, in
		// the local info table.
		Cursor info = RuntimeEnvironment.getApplication().getContentResolver().query(VdiskInfoColumn.CONTENT_URI,
				null, "FILE_ID=? AND PARENTID=?", new String[] { String.valueOf(node.id), String.valueOf(user.rootId) }, null);
		assertEquals(1, info.getCount());
		info.close();

		// The same content again: the MD5 check finds it, so the request goes without a body.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		queue = Transfers.upload(Transfers.localFile("copy.txt", data), String.valueOf(user.rootId));
		assertEquals(4, Transfers.await(queue, 4, 5));
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			assertNotEquals("com.lorsanex.vdisk.action.upload.progress", sent.getAction());
		}

		// A server file id past 2147482 leaves no int room for the "666": the upload is done all the same.
		BackendState state = Host.backend().state();
		int nextId;
		synchronized (state) {
			// nextId is private, so it is read and set by reflection under the state's lock.
			// 3000000 followed by 666 is 3000000666, beyond Integer.MAX_VALUE; 2147483 already
			// gives 2147483666.
			nextId = ReflectionHelpers.getField(state, "nextId");
			ReflectionHelpers.setField(state, "nextId", 3000000);
		}
		queue = Transfers.upload(Transfers.localFile("late.txt", Transfers.bytes(100)), String.valueOf(user.rootId));
		assertEquals(4, Transfers.await(queue, 4, 5));
		synchronized (state) {
			// Restored so the backend's later ids continue from where they were.
			ReflectionHelpers.setField(state, "nextId", nextId);
		}
	}

	/** J44 download and J45: the server's bytes land in the user's folder, the entry is done, a toast. */
	@Test
	public void downloadWritesTheFileAndMarksItDone() throws Exception {
		BackendState.User user = Transfers.logIn();
		byte[] data = Transfers.bytes(45000);
		Queue queue = Transfers.download(user, Transfers.serverFile(user, "photo.bin", data));
		assertEquals(4, Transfers.await(queue, 4, 5));
		// The local path is the user's folder plus the file name, as Transfers.download sets it.
		assertArrayEquals(data, Files.readAllBytes(new File(queue.getLocalPath()).toPath()));
		assertEquals("photo.bin下载完成", ShadowToast.getTextOfLatestToast());

		// An empty file gives no length to reach 100% of: the end of its stream completes it.
		queue = Transfers.download(user, Transfers.serverFile(user, "empty.txt", new byte[0]));
		assertEquals(4, Transfers.await(queue, 4, 5));
		assertTrue(new File(queue.getLocalPath()).exists());
	}

	/** J44 rules: Wi-Fi only (default) keeps uploads waiting on mobile data; the size limit from login fails them. */
	@Test
	public void wifiOnlyAndSizeLimitStopUploads() throws Exception {
		// A 20000-byte upload limit: the 30000-byte file exceeds it and the 3000-byte file fits
		// within it.
		BackendState.User user = Transfers.logIn(20000);
		String name = user.loginName;
		Transfers.onMobile();
		Queue waiting = Transfers.upload(Transfers.localFile("a.txt", Transfers.bytes(100)), String.valueOf(user.rootId));
		Host.settle(1000);
		// The entry is still at status 0 after a second on mobile data, and the server still has
		// only the user's three starting files.
		assertEquals(0, waiting.getStatus());
		assertEquals(3, Host.backend().state().nodesOf(name).size());

		// Turning Wi-Fi-only off lets the same service send over mobile data.
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveActive("onlywifi", false);
		Queue big = Transfers.upload(Transfers.localFile("big.txt", Transfers.bytes(30000)), String.valueOf(user.rootId));
		assertEquals(5, Transfers.await(big, 4, 5));
		assertEquals("big.txt上传失败", ShadowToast.getTextOfLatestToast());
		Queue small = Transfers.upload(Transfers.localFile("small.txt", Transfers.bytes(3000)), String.valueOf(user.rootId));
		assertEquals(4, Transfers.await(small, 4, 5));
	}
}
