/*
 * Robolectric tests of taking a photo or video from the home screen's camera cell and uploading
 * it. setUp boots the host, calls Transfers.onWifi, logs a user in and registers MediaStand under
 * the media authority, so the app's media-store calls reach it. Each test taps the cell with
 * capture and feeds a camera result back to the activity. uploaded then waits for the last queue
 * entry and checks the server node and the local database row.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import backend.BackendState;

import com.lorsanex.vdisk.db.VdiskInfoColumn;
import com.lorsanex.vdisk.service.Queue;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudCameraTest {

	/**
	 * The device's media store: it gives the capture target file ({@link #scanned}) a content URI,
	 * and knows one recorded video, whose file the camera app wrote at {@link #path}.
	 */
	public static class MediaStand extends ContentProvider {
		/**
		 * Static, so the test and the provider instance the app talks to share them; they carry
		 * over between tests, so each test sets what it reads.
		 */
		static String path, scanned;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever method is called, its argument is recorded as the target path and the same
			// image URI is returned under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the query and always returns one row whose DATA column is path, so any video
			// URI resolves to that file.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.VideoColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private BackendState.User user;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Transfers.onWifi();
		user = Transfers.logIn();
		Robolectric.setupContentProvider(MediaStand.class, "media");
	}

	/** Taps the camera cell and picks a dialog item; returns the capture request the app made. */
	private ShadowActivity.IntentForResult capture(HomepageActivity home, int item) {
		GridView grid = (GridView) home.findViewById(R.id.mgridview);
		// Position 0 is the camera cell; dialog item 0 asks for a photo and item 1 for a video, as
		// the action checks in the tests show.
		grid.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(home).getNextStartedActivityForResult();
	}

	/** The upload queued last, once done, and the server file it made in the given folder. */
	private BackendState.Node uploaded(int folderId) throws Exception {
		// Only the newest queue entry is checked, so an earlier upload cannot satisfy it.
		List<Queue> queue = Transfers.service().getQueueList();
		assertEquals(4, Transfers.await(queue.get(queue.size() - 1), 4, 5));
		BackendState.Node node = null;
		// If several nodes sit in the folder, the last one listed is taken.
		for (BackendState.Node n : Host.backend().state().nodesOf(user.loginName)) {
			if (n.parentId == folderId) {
				node = n;
			}
		}
		// The app's local table must hold exactly one row for that file under that folder.
		Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(VdiskInfoColumn.CONTENT_URI,
				null, "FILE_ID=? AND PARENTID=?", new String[] { String.valueOf(node.id), String.valueOf(folderId) }, null);
		assertEquals(1, row.getCount());
		row.close();
		return node;
	}

	private static void write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/** J16: the photo the camera saved is queued and lands in the user's camera folder. */
	@Test
	public void photoIsUploadedToTheCameraFolder() throws Exception {
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		ShadowActivity.IntentForResult request = capture(home, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		byte[] photo = Transfers.bytes(25000);
		// The camera writes through the media store's URI into the file the app named.
		File output = new File(MediaStand.scanned);
		write(output, photo);
		// RESULT_OK with no data: the app reads the file it named at capture time, then queues it.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals("已经加入到上传队列，请到上传管理查看", ShadowToast.getTextOfLatestToast());
		BackendState.Node node = uploaded(user.cameraId);
		// The server file keeps the capture file's own name and its exact bytes.
		assertEquals(output.getName(), node.fileName);
		assertArrayEquals(photo, Host.backend().state().blob(node.blobMd5));

		// A second capture answered with RESULT_FIRST_USER, which is neither OK nor cancelled,
		// must report failure.
		shadowOf(home).receiveResult(capture(home, 0).intent, Activity.RESULT_FIRST_USER, null);
		assertEquals("保存相片失败！", ShadowToast.getTextOfLatestToast());
	}

	/** J17: the recorded video is moved into the user's folder and lands in the video folder. */
	@Test
	public void videoIsUploadedToTheVideoFolder() throws Exception {
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		ShadowActivity.IntentForResult request = capture(home, 1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
		byte[] video = Transfers.bytes(40000);
		// The recorded file lies outside the app's folder, so the app can only find it through
		// MediaStand.query, which returns path.
		File recorded = new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4");
		write(recorded, video);
		MediaStand.path = recorded.getPath();
		// The data URI only serves as a key, since MediaStand answers any video id with path.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		BackendState.Node node = uploaded(user.videoId);
		assertEquals("clip.mp4", node.fileName);
		assertArrayEquals(video, Host.backend().state().blob(node.blobMd5));

		// A recorded video whose file is gone cannot be moved, and the user is told so.
		MediaStand.path = new File(recorded.getParentFile(), "gone.mp4").getPath();
		shadowOf(home).receiveResult(capture(home, 1).intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/8")));
		assertEquals("手机性能有限，保存视频失败！", ShadowToast.getTextOfLatestToast());

		// A camera app that answers without a data intent leaves no video, and the user is told so.
		ShadowToast.reset();
		shadowOf(home).receiveResult(capture(home, 1).intent, Activity.RESULT_OK, null);
		assertEquals("手机性能有限，保存视频失败！", ShadowToast.getTextOfLatestToast());
	}
}
