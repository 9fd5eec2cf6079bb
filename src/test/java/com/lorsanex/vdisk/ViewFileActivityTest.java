/*
 * Runs the text viewer against the in-process backend. setUp boots the host first, then puts a
 * four-byte text node in the logged-in user's tree, writes the same file locally in GBK and
 * launches the viewer with the extras. Each test reads the viewer's text view or title, or clicks
 * its buttons and menu items.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import backend.BackendState;

import com.lorsanex.vdisk.constant.AppSetting;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The text reader, opened with the extras FileListActivity gives it for a downloaded text file. */
@RunWith(RobolectricTestRunner.class)
public class ViewFileActivityTest {

	private BackendState.Node node;
	private File file;
	private ViewFileActivity viewer;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String user = Accounts.newUser("secret1");
		BackendState s = Host.backend().state();
		// The server may be answering requests on its own threads, so the state is changed only
		// under its lock.
		synchronized (s) {
			// The size 4 matches the local file: each of the two characters takes two bytes in
			// GBK.
			node = s.addNode(user, s.user(user).rootId, "1", "note.txt", 4);
		}
		FileListActivityTest.logIn(user);
		file = new File(AppSetting.LOCALPATH + user + "/note.txt");
		file.getParentFile().mkdirs();
		// GBK rather than UTF-8, so the checks show that the viewer detects the charset.
		Files.write(file.toPath(), "中文".getBytes("GBK"));
		Intent intent = new Intent().putExtra("fileName", file.getPath()).putExtra("type", "txt")
				.putExtra("fileid", node.id);
		// The viewer is created only after the node, the login and the file exist.
		viewer = Host.launch(ViewFileActivity.class, intent);
	}

	private String text() {
		return FileListActivityTest.text(viewer.findViewById(R.id.viewtxt_main_view));
	}

	/** J68: the file is read in the charset it is detected in, titled with its name; title-left closes. */
	@Test
	public void readsDetectedCharset() throws Exception {
		assertEquals("中文\n", text());
		assertEquals("note.txt", FileListActivityTest.text(viewer.findViewById(R.id.tvTop)));
		viewer.findViewById(R.id.btleft).performClick();
		assertTrue(viewer.isFinishing());
	}

	/** J69: the menu's encoding choice re-reads the file in that charset. */
	@Test
	public void menuChangesEncoding() throws Exception {
		// Item 0 re-reads as UTF-8, which turns the GBK bytes into the garbled string built here.
		// Item 2 gives back the right text, so the file is read again each time.
		shadowOf(viewer).clickMenuItem(R.id.complier);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(new String("中文".getBytes("GBK"), "UTF-8") + "\n", text());
		shadowOf(viewer).clickMenuItem(R.id.complier);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("中文\n", text());
	}

	/** J70: the menu's open item hands the file to another app as plain text. */
	@Test
	public void menuOpensWithAnotherApp() throws Exception {
		shadowOf(viewer).clickMenuItem(R.id.open);
		Intent view = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("text/plain", view.getType());
	}

	/** J71: title-right makes the file public on the server and opens the share sheet; an unknown file is refused. */
	@Test
	public void titleRightShares() throws Exception {
		viewer.findViewById(R.id.btright).performClick();
		// Gives the share request time to reach the backend and its answer time to return before
		// the popup and publicUrl are checked.
		Host.settle(1500);
		assertTrue(FileListActivityTest.latestPopup().getContentView().findViewById(R.id.btnToEmail) != null);
		assertTrue(FileListActivityTest.latestPopup().isShowing());
		assertTrue(node.publicUrl.length() > 0);
		// No type extra this time, and fileid 1 is taken as a file the server does not have, so
		// sharing gives the refusal toast.
		Intent unknown = new Intent().putExtra("fileName", file.getPath()).putExtra("fileid", 1);
		Host.launch(ViewFileActivity.class, unknown).findViewById(R.id.btright).performClick();
		assertEquals("分享失败，此文件不在云盘中", FileListActivityTest.toast());
	}
}
