/*
 * Covers the shared-disk screen opened from the homepage grid: listing, creating, entering,
 * renaming, deleting, opening disks to friends, uploading, downloading and reporting failures.
 * Static helpers set up server data directly through BackendState, and they drive the list, the
 * row menus, popups and dialogs. serverNames reads the app's QuareManager list to check results.
 * Each UI step is followed by Host.settle, so background work and the main looper run before
 * anything is asserted.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendState;
import backend.BackendState.DiskNode;

import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.model.DiskMessage;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyShareDiskActivityTest {

	/**
	 * The account that owns the disks in every test, created with the "secret1" that openFromHome
	 * logs in with.
	 */
	private String owner;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		// A mounted card and Wi-Fi are set before any screen opens, because transfers check both
		// by default.
		onWifiWithCard();
		owner = Accounts.newUser("secret1");
	}

	/** A mounted SD card and a Wi-Fi connection, as transfers need by default. */
	static void onWifiWithCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available Wi-Fi NetworkInfo is registered under TYPE_WIFI so the
		// connectivity check finds it.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	static BackendState server() throws Exception {
		return Host.backend().state();
	}

	/** A disk of the user on the server, with files of the given names (content: the name). */
	static DiskNode disk(String user, String name, String... files) throws Exception {
		// A disk is a node of type "0" with size 0 under the user's container. Its files are type
		// "1" nodes under disk.id.
		DiskNode disk = server().addDiskNode(user, server().user(user).containerId, "0", name, 0);
		for (String file : files) {
			byte[] data = file.getBytes(StandardCharsets.UTF_8);
			// Each file's size is its UTF-8 byte length, and the key that putBlob returns is
			// recorded on the node, so a download serves the file's name as its content.
			server().addDiskNode(user, disk.id, "1", file, data.length).blobMd5 = server().putBlob(data);
		}
		return disk;
	}

	/** Logs in and opens the homepage grid item, as J20 and J21 do. */
	static Activity openFromHome(String user, int item) throws Exception {
		// The login is fixed to "secret1", so only users created with that password can be opened
		// here.
		Accounts.logIn(user, "secret1");
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		((GridView) home.findViewById(R.id.mgridview)).performItemClick(null, item, item);
		Activity screen = Host.follow(home);
		// The wait lets the screen's first list fetch finish.
		Host.settle(1500);
		return screen;
	}

	/** The view of data row i (the pull-to-refresh header is row 0). */
	static View row(Activity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.disk_list);
		// Position 0 of the adapter is the pull-to-refresh header, so data row i is at i + 1; for
		// example row(a, 0) binds position 1.
		return list.getAdapter().getView(i + 1, null, list);
	}

	/**
	 * tapRow takes raw adapter positions, unlike row, so on disk_list position 1 is data row 0. On
	 * list_select, which has no header, position 0 is the first row.
	 */
	static void tapRow(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Host.settle(300);
	}

	static String rowName(Activity a, int i) {
		return ((TextView) row(a, i).findViewById(R.id.file_name)).getText().toString();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Opens row i's menu and taps one of its buttons. */
	static void menu(Activity a, int i, int button) {
		// The button is looked up in the latest popup, so the expand button must be clicked first
		// to make the row menu that popup.
		row(a, i).findViewById(R.id.btn_file_expand).performClick();
		popup().getContentView().findViewById(button).performClick();
		Host.settle(300);
	}

	/** Taps the row of the named friend in the friend popup and returns that row. */
	static View tapFriend(String name) {
		// The friend rows are searched by their friend_name text; null is returned when no row
		// carries the name.
		ListView friends = (ListView) popup().getContentView().findViewById(R.id.friend_list);
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			View row = friends.getAdapter().getView(i, null, friends);
			if (name.equals(((TextView) row.findViewById(R.id.friend_name)).getText().toString())) {
				row.findViewById(R.id.file_item).performClick();
				return row;
			}
		}
		return null;
	}

	/** Fills the latest dialog's text field (if any) and confirms it. */
	static void confirm(String text) {
		// A null text skips the field, which is how plain yes/no confirmations are accepted.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's custom view is taken to be the EditText itself.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(1500);
	}

	/**
	 * Builds one string with an entry per item of the app's disk list: the name, a "*" when the
	 * status is 20 (which the sharing tests read as opened to friends), then the friend names text
	 * and a space. For example, a disk 共享 opened to friend f gives 共享*[{"friendName":"f"}]
	 * followed by a space.
	 */
	private String serverNames() throws Exception {
		StringBuilder names = new StringBuilder();
		for (DiskMessage m : ((App) RuntimeEnvironment.getApplication()).getQuareManager().getAllDiskFileList()) {
			names.append(m.getFileName()).append(m.getStatus() == 20 ? "*" : "").append(m.getFriendNames()).append(' ');
		}
		return names.toString();
	}

	/** J20, J72, J74: the grid opens the empty top; a new disk is created on the server, entered and left. */
	@Test
	public void createsDiskAndEntersIt() throws Exception {
		// An empty top level shows a hint on upload_btn in place of the upload label.
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		assertEquals("右上角创建公共盘哦", ((Button) screen.findViewById(R.id.upload_btn)).getText().toString());
		screen.findViewById(R.id.btright).performClick();
		// The name is confirmed with surrounding spaces and an &, and the row shows it without
		// them.
		confirm("  相&册 ");
		assertEquals("创建公共盘成功", ShadowToast.getTextOfLatestToast());
		assertEquals("相册", rowName(screen, 0));
		assertTrue(serverNames().contains("相册"));

		// Position 1 is the new disk; entering it changes the title and turns the button into the
		// upload button.
		tapRow(screen, R.id.disk_list, 1);
		assertEquals("相册", ((TextView) screen.findViewById(R.id.tvTop)).getText().toString());
		assertEquals("上传", ((Button) screen.findViewById(R.id.upload_btn)).getText().toString());
		// The event is null; the first back leaves the disk for the top list and the second
		// finishes the screen.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("我的公共盘", ((TextView) screen.findViewById(R.id.tvTop)).getText().toString());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(screen.isFinishing());
	}

	/** J72, J73: a pull fetches disks made elsewhere; an image opens the pager with every image of the disk. */
	@Test
	public void pullRefreshesAndImagesOpenThePager() throws Exception {
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		// The disk is added on the server after the screen has loaded, so only a pull can show it.
		DiskNode disk = disk(owner, "照片", "a.jpg", "b.txt", "c.png");
		pull(screen);
		assertEquals("照片", rowName(screen, 0));

		tapRow(screen, R.id.disk_list, 1);
		// Ids are expected to follow the order of creation, disk.id + 1 to + 3. The pager's list
		// then starts with id + 3, continues with id + 1 and leaves out the text file's id + 2.
		tapRow(screen, R.id.disk_list, 3);
		String[] images = Host.follow(screen).getIntent().getStringArrayExtra("com.universalimageloader.IMAGES");
		assertEquals(2, images.length);
		assertTrue(images[0].startsWith("http://vdisk.vendor.example/vdiskapi/vdisk/control/pvFileDownload.do?"));
		assertTrue(images[0].endsWith("fid=" + (disk.id + 3)));
		assertTrue(images[1].endsWith("fid=" + (disk.id + 1)));
	}

	/** J75, J76: the row menus rename a disk and a file (extension kept) and delete a file, on the server. */
	@Test
	public void rowMenusRenameAndDelete() throws Exception {
		disk(owner, "文档", "报告.txt", "旧.txt");
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		// "&&" is refused with the createFolder_check text and the disk keeps its name.
		menu(screen, 0, R.id.iv_modify);
		confirm("&&");
		assertEquals(screen.getString(R.string.createFolder_check), ShadowToast.getTextOfLatestToast());
		menu(screen, 0, R.id.iv_modify);
		confirm("资料");
		assertEquals("资料", rowName(screen, 0));

		tapRow(screen, R.id.disk_list, 1);
		menu(screen, 0, R.id.iv_modify);
		// The rename dialog is filled with the file name minus its extension, and the extension is
		// added back, giving 总结.txt.
		assertEquals("报告", ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).getText().toString());
		confirm("总结");
		menu(screen, 1, R.id.iv_delete);
		row(screen, 0); // the list binds another row before the dialog is confirmed
		confirm(null);
		assertEquals("总结.txt", rowName(screen, 0));
		// One data row remains once the header is subtracted from the count.
		assertEquals(1, ((ListView) screen.findViewById(R.id.disk_list)).getAdapter().getCount() - 1);
		String names = serverNames();
		assertTrue(names, names.contains("资料") && names.contains("总结.txt") && !names.contains("旧.txt"));

	}

	/** J77: a disk is opened to a checked friend, shown pre-checked next time, and closed with none checked. */
	@Test
	public void opensDiskToFriendAndClosesIt() throws Exception {
		String friend = Accounts.newUser("secret1");
		disk(owner, "共享");
		disk(owner, "另");
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		// The order of the two disks is not fixed here, so the index of 共享 is found, and 1 -
		// shared is the other disk.
		int shared = rowName(screen, 0).equals("共享") ? 0 : 1;
		// A batch share of the other disk, closed with 返回, leaves the single share to its own disk.
		row(screen, 1 - shared).findViewById(R.id.file_checkbox).performClick();
		// With one row checked, the public button opens the friend popup for a batch share.
		// bt_back closes that popup without sharing.
		screen.findViewById(R.id.bar_btn_public).performClick();
		Host.settle(1500);
		popup().getContentView().findViewById(R.id.bt_back).performClick();
		// This back leaves selection mode, so the row menu below shares only its own disk.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu(screen, shared, R.id.iv_public);
		Host.settle(1500);
		// The new friend's row is checked in the popup before bt_ok applies the share.
		tapFriend(friend);
		popup().getContentView().findViewById(R.id.bt_ok).performClick();
		Host.settle(2500);
		assertTrue(serverNames().contains("共享*[{\"friendName\":\"" + friend + "\"}]"));
		assertFalse(serverNames().contains("另*"));
		// The row shows the public icon once the disk is opened to someone.
		assertEquals(View.VISIBLE, row(screen, shared).findViewById(R.id.file_ico_public).getVisibility());

		menu(screen, shared, R.id.iv_public);
		Host.settle(1500);
		// The friend comes pre-checked, so the tap unchecks it.
		assertFalse(((CheckBox) tapFriend(friend).findViewById(R.id.file_checkbox)).isChecked());
		// With no friend checked, bt_ok closes the disk to everyone.
		popup().getContentView().findViewById(R.id.bt_ok).performClick();
		Host.settle(2500);
		assertFalse(serverNames().contains("共享*"));
		assertEquals(View.GONE, row(screen, shared).findViewById(R.id.file_ico_public).getVisibility());
	}

	/**
	 * J79: the row box starts selection (that row checked, a row tap toggles); select-all opens both disks
	 * to a friend; two checked rows are deleted.
	 */
	@Test
	public void multiSelectOpensAndDeletes() throws Exception {
		Accounts.newUser("secret1");
		disk(owner, "甲");
		disk(owner, "乙");
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		// The row's box starts selection with that row checked, and tapping that row again
		// unchecks it, so the delete finds nothing selected.
		row(screen, 0).findViewById(R.id.file_checkbox).performClick();
		tapRow(screen, R.id.list_select, 0);
		screen.findViewById(R.id.bar_btn_delete).performClick();
		assertEquals("没有选中项，操作无法完成", ShadowToast.getTextOfLatestToast());

		// Select-all checks both disks. The first friend row is then checked, and the account
		// created at the start of this test is there to be that friend.
		screen.findViewById(R.id.bar_all_select).performClick();
		screen.findViewById(R.id.bar_btn_public).performClick();
		Host.settle(1500);
		ListView friends = (ListView) popup().getContentView().findViewById(R.id.friend_list);
		friends.getAdapter().getView(0, null, friends).findViewById(R.id.file_item).performClick();
		popup().getContentView().findViewById(R.id.bt_ok).performClick();
		Host.settle(2500);
		// The pattern needs 甲* to appear before 乙* in the string.
		assertTrue(serverNames(), serverNames().matches(".*甲\\*.*乙\\*.*"));

		// Row 0 is checked by its box and position 1 is toggled on, so both disks are checked for
		// the delete.
		row(screen, 0).findViewById(R.id.file_checkbox).performClick();
		tapRow(screen, R.id.list_select, 1);
		screen.findViewById(R.id.bar_btn_delete).performClick();
		confirm(null);
		assertFalse(serverNames().contains("甲") || serverNames().contains("乙"));
		// Once the header is subtracted, no data rows remain.
		assertEquals(0, ((ListView) screen.findViewById(R.id.disk_list)).getAdapter().getCount() - 1);
	}

	/** A file in the SD card's root with the given content. */
	static File localFile(String name, String content) throws Exception {
		// The file is written to the external storage root, where the upload list shows it; empty
		// content is allowed here.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.close();
		return file;
	}

	/** Picks the local file of the given name in the upload list. */
	static void pick(Activity a, String name) {
		// Every row with a matching name gets its select button tapped, not only the first.
		ListView list = (ListView) a.findViewById(R.id.list_upload);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
				row.findViewById(R.id.btn_file_select).performClick();
			}
		}
		Host.settle(300);
	}

	/** J80, J78: a local file is uploaded into a disk through TransferService, then downloaded back, twice. */
	@Test
	public void uploadsIntoDiskAndDownloads() throws Exception {
		disk(owner, "备份");
		localFile("notes.txt", "hello disk");
		localFile("empty.txt", "");
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		tapRow(screen, R.id.disk_list, 1);
		// Inside a disk, btright opens the list of local files.
		screen.findViewById(R.id.btright).performClick();
		assertEquals("本地文件", ((TextView) screen.findViewById(R.id.tvTop)).getText().toString());
		pick(screen, "empty.txt");
		// The empty file is refused with a toast before any transfer starts.
		assertEquals("空文件不能上传！", ShadowToast.getTextOfLatestToast());
		pick(screen, "notes.txt");
		// The upload is polled for up to 30 waits of 500 ms, 15 s in all.
		for (int i = 0; i < 30 && !serverNames().contains("notes.txt"); i++) {
			Host.settle(500);
		}
		assertTrue(serverNames().contains("notes.txt"));
		// Picking the same file again is refused while it is still in the upload list.
		pick(screen, "notes.txt");
		assertEquals("上传列表中已存在此文件", ShadowToast.getTextOfLatestToast());
		Host.settle(500);

		// Back returns from the local list to the disk, which now holds the uploaded file.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("notes.txt", rowName(screen, 0));
		// iv_share downloads into AppSetting.LOCALPATH followed by the owner's name and the file
		// name.
		menu(screen, 0, R.id.iv_share);
		File got = new File(AppSetting.LOCALPATH + owner + "/notes.txt");
		// The poll stops once the file reaches 10 bytes, the length of "hello disk".
		for (int i = 0; i < 30 && got.length() < 10; i++) {
			Host.settle(500);
		}
		assertEquals("hello disk", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

		// The local copy is replaced with 7 bytes, so the second download asks for confirmation
		// and the poll waits for the length to return to 10.
		Files.write(got.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		menu(screen, 0, R.id.iv_share);
		confirm(null);
		for (int i = 0; i < 30 && got.length() != 10; i++) {
			Host.settle(500);
		}
		assertEquals("hello disk", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	/** Pulls the list down until it refreshes. */
	private static void pull(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.disk_list);
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp. A down at y 0 and moves to 30 and then 2000 drag well
		// past the refresh threshold before the up.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 30, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
		// The wait lets the refresh request finish.
		Host.settle(1500);
	}

	/** J73-J77 errors: with the server unreachable each task says so and the cached list stays; E-REDIR. */
	@Test
	public void failuresAreReportedAndExpiredSessionLogsIn() throws Exception {
		disk(owner, "缓存", "a.txt");
		MyShareDiskActivity screen = (MyShareDiskActivity) openFromHome(owner, 3);
		// Binding port 0 and closing the socket gives a port with no listener, so every request
		// through the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		new SharedPreferencesUtil(screen).saveInt("proxy_port", closed.getLocalPort());
		((App) screen.getApplication()).setProxy();
		pull(screen);
		assertEquals("取得同步盘列表失败", ShadowToast.getTextOfLatestToast());
		// The failed pull leaves the cached list in place.
		assertEquals("缓存", rowName(screen, 0));
		menu(screen, 0, R.id.iv_public);
		Host.settle(1500);
		assertEquals("获取好友列表失败", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btright).performClick();
		confirm("新盘");
		assertEquals("建立公共盘失败", ShadowToast.getTextOfLatestToast());
		menu(screen, 0, R.id.iv_modify);
		confirm("改名");
		assertEquals("重命名失败", ShadowToast.getTextOfLatestToast());
		menu(screen, 0, R.id.iv_delete);
		confirm(null);
		assertEquals("删除文件失败", ShadowToast.getTextOfLatestToast());

		// Host.boot runs again and the client's cookies are cleared, so the app holds no session.
		// The next pull shows network_error, starts LoginActivity and finishes the screen.
		Host.boot();
		QuareManager.mHttpClient.getCookieStore().clear();
		pull(screen);
		assertEquals(screen.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, Host.follow(screen).getClass());
		assertTrue(screen.isFinishing());
	}
}
