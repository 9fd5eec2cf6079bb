/*
 * Covers the friend's side of shared disks, with two fresh accounts on a device that has Wi-Fi and
 * an SD card: one owns the disks, the other views them. Disk setup, home navigation, row lookup
 * and local files come from MyShareDiskActivityTest's static helpers. Each test ends by polling
 * with bounded settles until a download reaches the friend's folder or an upload shows in the
 * app's friend-disk file list.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendState.DiskNode;

import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.util.App;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendShareDiskActivityTest {

	private String owner;
	private String friend;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		MyShareDiskActivityTest.onWifiWithCard();
		owner = Accounts.newUser("secret1");
		friend = Accounts.newUser("secret1");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** J77 then J21, J81, J82: the owner opens a disk to the friend, who sees it and downloads its file. */
	@Test
	public void friendSeesOpenedDiskAndDownloads() throws Exception {
		// The owner makes two disks and opens only the first to the friend, through its public
		// menu, the friend picker and the popup's OK button; the friend then opens the friend-disk
		// screen from home grid position 4.
		MyShareDiskActivityTest.disk(owner, "共享", "a.txt");
		MyShareDiskActivityTest.disk(owner, "私有", "b.txt");
		MyShareDiskActivity mine = (MyShareDiskActivity) MyShareDiskActivityTest.openFromHome(owner, 3);
		MyShareDiskActivityTest.menu(mine, 0, R.id.iv_public);
		Host.settle(1500);
		MyShareDiskActivityTest.tapFriend(friend);
		MyShareDiskActivityTest.popup().getContentView().findViewById(R.id.bt_ok).performClick();
		Host.settle(2000);

		FriendShareDiskActivity screen = (FriendShareDiskActivity) MyShareDiskActivityTest.openFromHome(friend, 4);
		assertEquals("好友公共盘", text(screen, R.id.tvTop));
		ListView list = (ListView) screen.findViewById(R.id.disk_list);
		// The adapter holds one extra non-disk row, so a count of 1 means only the opened disk is
		// listed and the private one is not.
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertEquals("共享", text(MyShareDiskActivityTest.row(screen, 0), R.id.file_name));
		assertEquals(owner, text(MyShareDiskActivityTest.row(screen, 0), R.id.file_author));

		// Position 1 is the first disk after the extra row; once it is opened, row 0 is that
		// disk's file.
		MyShareDiskActivityTest.tapRow(screen, R.id.disk_list, 1);
		assertEquals("共享", text(screen, R.id.tvTop));
		MyShareDiskActivityTest.row(screen, 0).findViewById(R.id.btn_file_expand).performClick();
		File got = new File(AppSetting.LOCALPATH + friend + "/a.txt");
		// Polls for up to 15 s until the local copy reaches five bytes; the test expects the
		// file's content to be its own name.
		for (int i = 0; i < 30 && got.length() < 5; i++) {
			Host.settle(500);
		}
		assertEquals("a.txt", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** J83: inside a friend's disk the title button uploads a local file into it through TransferService. */
	@Test
	public void uploadsIntoFriendsDisk() throws Exception {
		DiskNode disk = MyShareDiskActivityTest.disk(owner, "合作");
		// Status 20 and the friend's name are set on the backend node directly, without going
		// through the owner's screen.
		disk.status = 20;
		disk.friends.add(friend);
		MyShareDiskActivityTest.localFile("plan.txt", "plan");
		FriendShareDiskActivity screen = (FriendShareDiskActivity) MyShareDiskActivityTest.openFromHome(friend, 4);
		// The upload button stays invisible on the disk list and is only pressed after a disk is
		// opened.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.btright).getVisibility());
		MyShareDiskActivityTest.tapRow(screen, R.id.disk_list, 1);
		screen.findViewById(R.id.btright).performClick();
		MyShareDiskActivityTest.pick(screen, "plan.txt");
		boolean onServer = false;
		// Polls the app's getQuareManager friend-disk file list for plan.txt under this disk's id,
		// checking after each of up to 30 settles.
		for (int i = 0; i < 30 && !onServer; i++) {
			Host.settle(500);
			for (DiskMessage m : ((App) screen.getApplication()).getQuareManager().getAllFriendsDiskFileList()) {
				onServer |= m.getFileName().equals("plan.txt") && m.getParentID() == disk.id;
			}
		}
		assertTrue(onServer);
		Host.settle(500);
		// After one more settle, BACK is sent with a null event, and the first row must then show
		// plan.txt.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("plan.txt", text(MyShareDiskActivityTest.row(screen, 0), R.id.file_name));
	}
}
