/*
 * Tests the upload screen's two lists, the running queue and the finished uploads, while the
 * transfer service sends real files to the backend. setUp boots, puts the phone on Wi-Fi and logs
 * in a fresh user. Tests then queue uploads through Transfers and read the screen's rows through
 * its adapter. Holding the backend state's lock keeps the server from answering, so running and
 * waiting rows can be seen and acted on before the transfer ends.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import backend.BackendState;

import com.lorsanex.vdisk.db.QueueColumn;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.StringUtil;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpLoadActivityTest {

	private BackendState.User user;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Transfers.onWifi();
		user = Transfers.logIn();
	}

	private String percent(UpLoadActivity screen, int position) {
		View row = Transfers.row(screen, R.id.progressbarList, position);
		// The percent field shows progress while an upload runs, a waiting or failure text
		// otherwise, and the end time plus size in the finished list.
		return ((TextView) row.findViewById(R.id.percent)).getText().toString();
	}

	private int tableRows() {
		// All rows of the queue table, running and finished, with no filter.
		Cursor rows = RuntimeEnvironment.getApplication()
				.getContentResolver().query(QueueColumn.CONTENT_URI, null, null, null, null);
		int count = rows.getCount();
		rows.close();
		return count;
	}

	/**
	 * J35 and J37: 上传中 shows the running and the waiting upload; the running one's delete icon
	 * aborts it and the waiting one starts, then shows in 已上传.
	 */
	@Test
	public void uploadListFollowsTheQueueAndCancels() throws Exception {
		UpLoadActivity screen = Host.launch(UpLoadActivity.class, new Intent());
		Queue next;
		synchronized (Host.backend().state()) {
			// The "camera" url queues the file as the home screen does. It starts first and stays
			// running while the lock is held.
			Queue photo = Transfers.upload(Transfers.localFile("shot.jpg", Transfers.bytes(5000)), "camera");
			// Queued once the first runs: the "one at a time" check only sees entries already running.
			Transfers.await(photo, 1);
			next = Transfers.upload(Transfers.localFile("next.txt", Transfers.bytes(5000)), String.valueOf(user.rootId));
			// Both entries are listed, so the second was accepted while the first was running.
			assertEquals(2, Transfers.rows(screen, R.id.progressbarList));
			assertEquals("等待中...", percent(screen, Transfers.position(screen, R.id.progressbarList, "next.txt")));
			View row = Transfers.row(screen, R.id.progressbarList, Transfers.position(screen, R.id.progressbarList, "shot.jpg"));
			// Sent whole, the request waits for the busy server; a running row shows at most 99 %.
			assertEquals("99%", ((TextView) row.findViewById(R.id.percent)).getText().toString());
			row.findViewById(R.id.deleteicon).performClick();
			// After the delete icon is pressed, the service no longer holds the entry.
			assertEquals(null, Transfers.service().getQueue(photo.getId()));
		}
		// With the lock released, the waiting upload starts and finishes.
		assertEquals(4, Transfers.await(next, 4, 5));
		assertEquals(0, Transfers.rows(screen, R.id.progressbarList));
		screen.findViewById(R.id.btuploaded).performClick();
		// A finished row shows its end time, three spaces and the formatted size of the 5000
		// bytes.
		assertEquals(next.getEndTime() + "   " + StringUtil.formatSize(5000), percent(screen, 0));
		// Only the finished upload's row is left in the table; the aborted one is not kept.
		assertEquals(1, tableRows());
	}

	/** J40: an upload the server refused (space full) is retried from its row and sent again from byte 0. */
	@Test
	public void failedUploadIsRetried() throws Exception {
		byte[] data = Transfers.bytes(20000);
		// 1000 bytes of space against a 20000-byte file makes the server refuse the upload.
		user.pSpace = 1000;
		Queue queue = Transfers.upload(Transfers.localFile("big.txt", data), String.valueOf(user.rootId));
		assertEquals(5, Transfers.await(queue, 4, 5));
		UpLoadActivity screen = Host.launch(UpLoadActivity.class, new Intent());
		assertEquals("上传失败", percent(screen, 0));
		// 1073741824 bytes is 1024 × 1024 × 1024, enough for the retry.
		user.pSpace = 1073741824L;
		synchronized (Host.backend().state()) {
			Transfers.row(screen, R.id.progressbarList, 0).findViewById(R.id.tryicon).performClick();
			Transfers.await(queue, 1);
			// Restarted from the beginning, the row reads 0% while the lock still holds the server
			// back.
			assertEquals("0%", percent(screen, 0));
		}
		assertEquals(4, Transfers.await(queue, 4, 5));
		assertEquals(0, Transfers.rows(screen, R.id.progressbarList));
		// Index 3 is the file that follows the user's three starting files.
		BackendState.Node node = Host.backend().state().nodesOf(user.loginName).get(3);
		assertArrayEquals(data, Host.backend().state().blob(node.blobMd5));
	}

	/** J43: the title's clear button empties 已上传 after confirming; with nothing left it says so. */
	@Test
	public void clearEmptiesTheFinishedList() throws Exception {
		Queue queue = Transfers.upload(Transfers.localFile("a.txt", Transfers.bytes(3000)), String.valueOf(user.rootId));
		Transfers.await(queue, 4);
		UpLoadActivity screen = Host.launch(UpLoadActivity.class, new Intent());
		screen.findViewById(R.id.btuploaded).performClick();
		assertEquals(1, Transfers.rows(screen, R.id.progressbarList));
		screen.findViewById(R.id.btright).performClick();
		// Confirming the clear dialog empties both the list and the queue table.
		Transfers.confirm();
		assertEquals(0, Transfers.rows(screen, R.id.progressbarList));
		assertEquals(0, tableRows());
		// A second clear, with nothing finished left, shows the nothing-to-clear toast.
		screen.findViewById(R.id.btright).performClick();
		assertEquals("没有需要清空的文件", ShadowToast.getTextOfLatestToast());
	}

	/** J35: leaving the screen releases its watch on the queue table, as it does its progress receiver. */
	@Test
	public void leavingTheScreenStopsWatchingTheQueue() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		int watching = shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size();
		ActivityController<UpLoadActivity> screen = Robolectric.buildActivity(UpLoadActivity.class, new Intent()).setup();
		// Creating the screen registers exactly one observer on the queue table URI, counted on
		// top of those already present.
		assertEquals(watching + 1, shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size());
		screen.pause().stop().destroy();
		// Destroying the screen must unregister that observer.
		assertEquals(watching, shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size());
	}
}
