/*
 * Robolectric tests of the download manager screen against the replacement server. setUp boots the
 * host, calls Transfers.onWifi and logs a user in. The tests queue downloads through Transfers,
 * drive the list's rows, and read back queue status, local files and toasts. Holding the server
 * state's monitor stalls the server, so a row can be seen before any bytes arrive, or a download
 * paused just after it starts.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendState;

import com.lorsanex.vdisk.db.QueueColumn;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.StringUtil;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

	private BackendState.User user;
	/**
	 * 60000 bytes, large enough that a paused download stops short of the whole file.
	 */
	private final byte[] data = Transfers.bytes(60000);

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Transfers.onWifi();
		user = Transfers.logIn();
	}

	/**
	 * Starts a download while the server is busy, pauses it from its row (J38) as soon as it runs,
	 * and lets the server answer: the entry stops after its first chunk with a partial file.
	 */
	private Queue pausedDownload(DownLoadActivity screen, BackendState.Node file) throws Exception {
		Queue queue;
		// While this monitor is held the server cannot answer, so the entry is caught running with
		// nothing transferred.
		synchronized (Host.backend().state()) {
			queue = Transfers.download(user, file);
			assertEquals(1, Transfers.await(queue, 1));
			View row = Transfers.row(screen, R.id.downBarList, 0);
			assertEquals(View.VISIBLE, row.findViewById(R.id.pause).getVisibility());
			// Pausing from the row must move the entry to status 2 at once, before the server has
			// replied.
			row.findViewById(R.id.pause).performClick();
			assertEquals(2, queue.getStatus());
		}
		// Polls up to 50 times, 100 apart, until the first chunk lands, then settles 500 more so
		// the worker has stopped writing.
		for (int i = 0; i < 50 && queue.getTransferSize() == 0; i++) {
			Host.settle(100);
		}
		Host.settle(500);
		// The resume and delete tests start from this state: a partial file whose length matches
		// the transferred count.
		assertEquals(queue.getTransferSize(), new File(queue.getLocalPath()).length());
		assertTrue(queue.getTransferSize() < data.length);
		return queue;
	}

	/** J36: the 下载中 tab shows a running download; once done it moves to 已下载 with its size. */
	@Test
	public void downloadListFollowsTheQueue() throws Exception {
		DownLoadActivity screen = Host.launch(DownLoadActivity.class, new Intent());
		Queue queue;
		// The server is held, so the row still shows 0% when checked.
		synchronized (Host.backend().state()) {
			queue = Transfers.download(user, Transfers.serverFile(user, "notes.txt", data));
			Transfers.await(queue, 1);
			View row = Transfers.row(screen, R.id.downBarList, 0);
			assertEquals("notes.txt", ((TextView) row.findViewById(R.id.filename)).getText().toString());
			assertEquals("0%", ((TextView) row.findViewById(R.id.percent)).getText().toString());
		}
		assertEquals(4, Transfers.await(queue, 4, 5));
		// A finished entry leaves the in-progress tab.
		assertEquals(0, Transfers.rows(screen, R.id.downBarList));
		// btuploaded switches the same list to finished downloads, where the percent field ends
		// with the formatted size.
		screen.findViewById(R.id.btuploaded).performClick();
		View row = Transfers.row(screen, R.id.downBarList, 0);
		assertTrue(((TextView) row.findViewById(R.id.percent)).getText().toString().endsWith(StringUtil.formatSize(data.length)));
		assertEquals(View.VISIBLE, row.findViewById(R.id.checkicon).getVisibility());
	}

	/**
	 * J38 then J39: a paused download continues from its offset (Range) and ends with the whole file;
	 * a disk file's, whose reply is the whole file, starts over and ends with it too.
	 */
	@Test
	public void pausedDownloadContinuesFromItsOffset() throws Exception {
		DownLoadActivity screen = Host.launch(DownLoadActivity.class, new Intent());
		Queue queue = pausedDownload(screen, Transfers.serverFile(user, "movie.bin", data));
		View row = Transfers.row(screen, R.id.downBarList, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.btcontinue).getVisibility());
		// Continuing must add the rest after the partial file; the byte-for-byte compare shows
		// nothing was repeated or lost.
		row.findViewById(R.id.btcontinue).performClick();
		assertEquals(4, Transfers.await(queue, 4, 5));
		assertArrayEquals(data, Files.readAllBytes(new File(queue.getLocalPath()).toPath()));

		// The first entry has finished and left the list, so the new paused one is row 0 again.
		queue = pausedDownload(screen, Transfers.diskFile(user, "clip.bin", data));
		Transfers.row(screen, R.id.downBarList, 0).findViewById(R.id.btcontinue).performClick();
		assertEquals(4, Transfers.await(queue, 4, 5));
		assertArrayEquals(data, Files.readAllBytes(new File(queue.getLocalPath()).toPath()));
	}

	/** J42: long-pressing a paused download and confirming removes the entry and its partial file. */
	@Test
	public void deletingAnEntryRemovesItsPartialFile() throws Exception {
		DownLoadActivity screen = Host.launch(DownLoadActivity.class, new Intent());
		Queue queue = pausedDownload(screen, Transfers.serverFile(user, "movie.bin", data));
		ListView list = (ListView) screen.findViewById(R.id.downBarList);
		// Calls the long-press listener directly; Transfers.confirm then accepts the dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Transfers.confirm();
		assertFalse(new File(queue.getLocalPath()).exists());
		assertEquals(0, Transfers.rows(screen, R.id.downBarList));
		// The service no longer knows the id either.
		assertEquals(null, Transfers.service().getQueue(queue.getId()));
	}

	/** J41: finished downloads open in the text viewer, the image pager, or another app; a removed file is told. */
	@Test
	public void finishedDownloadsOpenByType() throws Exception {
		// Three file types: text opens ViewFileActivity, an image opens ImagePagerActivity, and
		// anything else sends a VIEW intent.
		Queue text = Transfers.download(user, Transfers.serverFile(user, "notes.txt", "hello cloud".getBytes("UTF-8")));
		Queue image = Transfers.download(user, Transfers.serverFile(user, "pic.jpg", data));
		Queue other = Transfers.download(user, Transfers.serverFile(user, "pack.zip", data));
		// Only the last download is awaited before the screen opens.
		Transfers.await(other, 4);
		DownLoadActivity screen = Host.launch(DownLoadActivity.class, new Intent());
		screen.findViewById(R.id.btuploaded).performClick();
		ListView list = (ListView) screen.findViewById(R.id.downBarList);

		list.performItemClick(null, Transfers.position(screen, R.id.downBarList, "notes.txt"), 0);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ViewFileActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(text.getLocalPath(), started.getStringExtra("fileName"));
		// The image is opened through its row's check icon rather than by a row click.
		Transfers.row(screen, R.id.downBarList, Transfers.position(screen, R.id.downBarList, "pic.jpg")).findViewById(R.id.checkicon).performClick();
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("file://" + image.getLocalPath(), started.getStringArrayExtra("com.universalimageloader.IMAGES")[0]);
		list.performItemClick(null, Transfers.position(screen, R.id.downBarList, "pack.zip"), 0);
		started = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(other.getLocalPath(), started.getData().getPath());

		// With its file deleted, the entry is still listed, but opening it shows the toast checked
		// below.
		new File(text.getLocalPath()).delete();
		list.performItemClick(null, Transfers.position(screen, R.id.downBarList, "notes.txt"), 0);
		assertEquals("文件不存在！", ShadowToast.getTextOfLatestToast());
	}

	/** J36: leaving the screen releases its watch on the queue table, as it does its progress receiver. */
	@Test
	public void leavingTheScreenStopsWatchingTheQueue() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Counts the observers already on the queue URI, so the check does not depend on other
		// registrations.
		int watching = shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size();
		ActivityController<DownLoadActivity> screen = Robolectric.buildActivity(DownLoadActivity.class, new Intent()).setup();
		// setup runs the full create-to-resume path and must add exactly one observer.
		assertEquals(watching + 1, shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size());
		screen.pause().stop().destroy();
		// Destroy must bring the count back to where it started.
		assertEquals(watching, shadowOf(resolver).getContentObservers(QueueColumn.CONTENT_URI).size());
	}
}
