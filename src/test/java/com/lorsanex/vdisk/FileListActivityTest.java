/*
 * Drives the file-list tab through its real UI under Robolectric against an in-process backend.
 * setUp seeds a user's tree: a docs folder holding inner.txt, plus a.txt, two 3×2 PNGs and x.bin
 * at the root. It then logs in, switches to the tab and keeps the activity and its list. Each test
 * acts through small helpers that find rows by file name, answer the latest dialog, and then read
 * back either the list's names or the server's nodes, always under the BackendState monitor.
 * Host.settle advances time after each action so background work and posted callbacks finish
 * before asserting.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import backend.BackendState;

import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.db.VdiskInfoColumn;
import com.lorsanex.vdisk.model.FileInfo;
import com.lorsanex.vdisk.service.Queue;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The fourth tab of MainActivity, reached as a user does: log in, then radio_button3. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {

	/**
	 * Account name from Accounts.newUser; it is also the folder under AppSetting.LOCALPATH where
	 * downloads land, as local() reads.
	 */
	private String user;
	/**
	 * Server id of the user's root folder, used as the parent for seeded files and in parent-id
	 * assertions.
	 */
	private int root;
	/**
	 * The FileListActivity hosted inside MainActivity; view lookups and started-intent checks go
	 * through it.
	 */
	private FileListActivity files;
	/**
	 * The main file list (R.id.file_list), as opposed to the move and edit lists the tests fetch
	 * separately.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Booting comes first because every later step reads Host.backend() or the booted
		// application.
		Host.boot();
		// The device has an SD card and is on Wi-Fi.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Wi-Fi is reported connected and external storage mounted, so code that checks for a
		// network or a card finds both.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		user = Accounts.newUser("secret1");
		BackendState s = Host.backend().state();
		int docs;
		// Every read and write of BackendState in this class holds its monitor, as put and node do
		// too, so it never interleaves with requests served on other threads.
		synchronized (s) {
			root = s.user(user).rootId;
			// Type "0" with size 0 is used for folders here, while put uses type "1" with the data
			// length for files.
			docs = s.addNode(user, root, "0", "docs", 0).id;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A black 3×2 RGB image encoded as PNG; later tests check that the decoded bitmap is 3
		// pixels wide, which shows that the real bytes arrived.
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		put(docs, "inner.txt", "in".getBytes());
		put(root, "a.txt", "hello".getBytes());
		put(root, "p1.png", png.toByteArray());
		put(root, "p2.png", png.toByteArray());
		put(root, "x.bin", new byte[] { 1, 2 });
		// Login goes through the same screens a user sees; radio_button3 then starts
		// FileListActivity inside MainActivity's LocalActivityManager, and the 500 ms settle lets
		// it load the tree before it is fetched.
		MainActivity main = logIn(user);
		main.findViewById(R.id.radio_button3).performClick();
		Host.settle(500);
		files = (FileListActivity) main.getLocalActivityManager().getCurrentActivity();
		list = (ListView) files.findViewById(R.id.file_list);
	}

	/** Logs in and returns the MainActivity login opens. */
	static MainActivity logIn(String user) throws Exception {
		return (MainActivity) Host.follow(Accounts.logIn(user, "secret1"));
	}

	/**
	 * Adds a file node under parent whose size is data.length, stores the bytes as a blob and
	 * links them through the key putBlob returns.
	 */
	private BackendState.Node put(int parent, String name, byte[] data) throws Exception {
		BackendState s = Host.backend().state();
		synchronized (s) {
			BackendState.Node n = s.addNode(user, parent, "1", name, data.length);
			n.blobMd5 = s.putBlob(data);
			return n;
		}
	}

	/** Lets the transfers run until the server has a node of that name. */
	private void waitFor(String name) throws Exception {
		// At most 30 rounds of 500 ms, about 15 s of host time; on timeout it returns silently, so
		// the caller's later node() lookup is what fails.
		for (int i = 0; node(name) == null && i < 30; i++) {
			Host.settle(500);
		}
	}

	/** The user's node of that name on the server, or null. */
	private BackendState.Node node(String name) throws Exception {
		BackendState s = Host.backend().state();
		synchronized (s) {
			// Linear scan over all the user's nodes; if two share a name, the first in nodesOf
			// order is returned.
			for (BackendState.Node n : s.nodesOf(user)) {
				if (n.fileName.equals(name)) {
					return n;
				}
			}
		}
		return null;
	}

	/**
	 * Items that aren't FileInfo are skipped, so the result holds file names only, in list order.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof FileInfo) {
				names.add(((FileInfo) list.getItemAtPosition(i)).getFileName());
			}
		}
		return names;
	}

	/** The laid-out row of the list showing that name, scrolled to when off screen. */
	static View row(ListView list, String name) {
		// The count minus the number of names is how many non-file rows the list holds, and adding
		// it turns a name's index into an adapter position. For example, 7 names in a list of 8
		// put index 2 at position 3. This assumes those extra rows all come before the files.
		int at = names(list).indexOf(name) + list.getCount() - names(list).size();
		// getChildAt only reaches laid-out rows, so an off-screen row is selected first and the
		// list is given 100 ms to lay it out.
		if (at < list.getFirstVisiblePosition() || at > list.getLastVisiblePosition()) {
			list.setSelection(at);
			Host.settle(100);
		}
		// Child views are indexed from the first visible position, not from the adapter start.
		return list.getChildAt(at - list.getFirstVisiblePosition());
	}

	static void tap(ListView list, String name) {
		View row = row(list, name);
		// The row's own position goes through the list's item-click listener as a finger tap
		// would; 1.5 s gives a folder load or download time to finish.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Host.settle(1500);
	}

	/** Opens the row's item popup and returns its content. */
	private View popup(String name) {
		// Each row has its own expand button; the popup it opens is read back as the application's
		// most recent popup window.
		row(list, name).findViewById(R.id.btn_file_expand).performClick();
		return latestPopup().getContentView();
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private void menu(String name, int action) {
		// Opens the row's popup, presses one of its actions, then settles 1.5 s for the server
		// call it starts.
		popup(name).findViewById(action).performClick();
		Host.settle(1500);
	}

	/** Types into the latest dialog's field (when given) and presses its positive button. */
	static void answer(String text) {
		// Only the latest alert dialog is touched, and its custom view is cast to EditText when
		// text is given; null just confirms, as the delete prompts need. 2.5 s covers the server
		// round trip that the confirm starts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(2500);
	}

	static String text(View view) {
		return ((android.widget.TextView) view).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String local(String name) throws Exception {
		// Reads the downloaded copy from LOCALPATH + user + "/" + name and decodes it with the
		// platform charset.
		return new String(Files.readAllBytes(new File(AppSetting.LOCALPATH + user + "/" + name).toPath()));
	}

	private void click(int id) {
		files.findViewById(id).performClick();
	}

	/** Starts multi-select from the row's checkbox. */
	private void select(String name) {
		// A checkbox press on a normal row switches to the edit list with that row checked; 300 ms
		// lets the switch finish.
		row(list, name).findViewById(R.id.file_checkbox).performClick();
		Host.settle(300);
	}

	static void pick(ListView list, String name) {
		// Used both in move mode, to choose a target folder, and in the upload browser, to choose
		// a local item; it doesn't settle, so callers settle themselves.
		row(list, name).findViewById(R.id.btn_file_select).performClick();
	}

	/** J46 and folders first: the root lists folders before files; a folder opens with its name as title. */
	@Test
	public void browseFolders() throws Exception {
		// Seven rows: docs, the four root files and two folders that setUp doesn't seed. Only the
		// first three are compared, as a set, because the order among folders isn't asserted.
		List<String> names = names(list);
		assertEquals(7, names.size());
		assertEquals(new HashSet<String>(Arrays.asList("docs", "云相机", "云视频")),
				new HashSet<String>(names.subList(0, 3)));
		tap(list, "docs");
		assertEquals("[inner.txt]", names(list).toString());
		assertEquals("docs", text(files.findViewById(R.id.tvTop)));
	}

	/** J47: title-left goes up one folder; at the root it asks to quit. */
	@Test
	public void titleLeftGoesUpThenQuits() throws Exception {
		// Going up from docs must bring back the root's files without raising the quit prompt;
		// only the second press, made at the root, raises it.
		tap(list, "docs");
		click(R.id.btleft);
		Host.settle(300);
		assertTrue(names(list).contains("a.txt"));
		String quit = "确定要退出吗？";
		assertFalse(quit.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		click(R.id.btleft);
		assertEquals(quit, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** J48: pulling the list down fetches the tree again from the server. */
	@Test
	public void pullRefreshesFromServer() throws Exception {
		// A node added straight on the server must reach the list through the pull refresh.
		put(root, "new.doc", new byte[] { 7 });
		pull();
		assertTrue(names(list).contains("new.doc"));
	}

	/** Drags the list down past its header and lets go, as a finger does. */
	private void pull() {
		// All events share one timestamp; the moves step from y=50 to y=900 in 50-pixel steps, 18
		// in all, before ACTION_UP lets go, and 2 s lets the refetch finish.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 50; y <= 900; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 900, 0));
		Host.settle(2000);
	}

	/** J49: a row written to the file provider (as a finished upload does) shows at once. */
	@Test
	public void providerChangeReloads() throws Exception {
		// The row is inserted through the ContentResolver rather than the server, so the list can
		// only learn of it from the provider's change notification.
		ContentValues values = new ContentValues();
		values.put("FILE_ID", 99999);
		values.put("PARENTID", root);
		values.put("FILE_NAME", "done.txt");
		values.put("FILE_TYPE", "txt");
		values.put("FILE_SIZE", "3");
		values.put("PUBLIC_URL", "");
		files.getContentResolver().insert(VdiskInfoColumn.CONTENT_URI, values);
		Host.settle(300);
		assertTrue(names(list).contains("done.txt"));
	}

	/** J50: a new folder is created on the server (name stripped of forbidden characters) and listed. */
	@Test
	public void createFolder() throws Exception {
		click(R.id.create_folder);
		// "n/e*w?" must be saved as "new", with the slash, asterisk and question mark removed, and
		// under the root folder.
		answer("n/e*w?");
		assertEquals("建立文件夹成功", toast());
		assertEquals(root, node("new").parentId);
		assertTrue(names(list).contains("new"));
	}

	/** J51: an image opens the pager on the download URLs, tapped image first; the pager loads it. */
	@Test
	public void imagesOpenInPager() throws Exception {
		// Only the two images appear in the URL array, the tapped one first; each URL is the
		// download endpoint with the node id appended as fid.
		tap(list, "p2.png");
		Intent intent = shadowOf(files).peekNextStartedActivity();
		String base = "http://vdisk.vendor.example/vdiskapi/vdisk/control/download.do?interface=1&fid=";
		assertArrayEquals(new String[] { base + node("p2.png").id, base + node("p1.png").id },
				intent.getStringArrayExtra("com.universalimageloader.IMAGES"));
		// Host.follow starts the activity that files last launched; width 3 matches the PNG seeded
		// in setUp.
		ImagePagerActivity pager = (ImagePagerActivity) Host.follow(files);
		Host.settle(2000);
		ImageView image = (ImageView) pager.findViewById(R.id.image);
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** J52: a text file is downloaded into the user's folder and shown in ViewFileActivity. */
	@Test
	public void textFileOpensInViewer() throws Exception {
		// The local copy must exist after the tap's settle, before the viewer is followed; the
		// viewer shows the text with a trailing newline.
		tap(list, "a.txt");
		assertEquals("hello", local("a.txt"));
		ViewFileActivity viewer = (ViewFileActivity) Host.follow(files);
		assertEquals("hello\n", text(viewer.findViewById(R.id.viewtxt_main_view)));
	}

	/** J53 and J54: a file no app can open shows its item popup, whose actions close it. */
	@Test
	public void otherFileShowsItemPopup() throws Exception {
		// x.bin opens the item popup instead of a viewer; its public button carries the
		// make-public label because the file isn't public yet, and any action closes the popup.
		tap(list, "x.bin");
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		assertEquals("公开", text(popup.getContentView().findViewById(R.id.btn_file_public)));
		popup.getContentView().findViewById(R.id.btn_file_rename).performClick();
		assertFalse(popup.isShowing());
	}

	/** J55: rename edits the name without its extension and adds it back. */
	@Test
	public void renameKeepsExtension() throws Exception {
		// The rename field is prefilled with "p1", the name without its extension; typing "photo"
		// must yield photo.png both on the server and in the list.
		menu("p1.png", R.id.btn_file_rename);
		assertEquals("p1", text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()));
		answer("photo");
		assertEquals("重命名成功", toast());
		assertNotNull(node("photo.png"));
		assertTrue(names(list).contains("photo.png"));
	}

	/** J56: delete removes the item on the server and from the list. */
	@Test
	public void deleteOne() throws Exception {
		menu("x.bin", R.id.btn_file_delete);
		answer(null);
		assertEquals("删除成功", toast());
		assertNull(node("x.bin"));
		assertFalse(names(list).contains("x.bin"));
	}

	/** J57: public with an access code, then private again from the other popup. */
	@Test
	public void makePublicThenPrivate() throws Exception {
		menu("a.txt", R.id.btn_file_public);
		answer("1234");
		assertEquals("设置公开成功", toast());
		assertEquals("1234", node("a.txt").accessPsw);
		assertTrue(node("a.txt").publicUrl.startsWith("http://"));
		assertEquals(View.VISIBLE, row(list, "a.txt").findViewById(R.id.file_ico_public).getVisibility());
		menu("a.txt", R.id.btn_file_public);
		assertEquals("设置私密成功", toast());
		assertEquals("", node("a.txt").publicUrl);
	}

	/** J58: share makes the file public, then the sheet posts to the microblog, texts, mails or uses SNS. */
	@Test
	public void shareSheet() throws Exception {
		// Sharing makes the file public first, so publicUrl is read before the sheet is used;
		// every share target must then carry that URL, whether in the backend's posts, the SMS
		// body, the e-mail screen's fileid or the UMSnsService log line.
		menu("a.txt", R.id.btn_file_share);
		String url = node("a.txt").publicUrl;
		View sheet = latestPopup().getContentView();
		sheet.findViewById(R.id.btnToNewscn).performClick();
		Host.settle(2000);
		assertEquals("新华微博分享成功", toast());
		assertTrue(Host.backend().posts().get(0).endsWith(url));
		sheet.findViewById(R.id.btnToSms).performClick();
		Intent sms = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains(url));
		sheet.findViewById(R.id.btnToEmail).performClick();
		Intent mail = shadowOf(files).getNextStartedActivity();
		assertEquals(FileShareActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals(node("a.txt").id, mail.getIntExtra("fileid", 0));
		sheet.findViewById(R.id.btnToSina).performClick();
		assertTrue(ShadowLog.getLogsForTag("UMSnsService").get(0).msg.endsWith(url));
	}

	/** J59: move mode lists folders from the top; a folder's select button moves the file there. */
	@Test
	public void moveIntoFolder() throws Exception {
		// The move list's only top entry is the disk root; tapping it lists the root's folders,
		// and the select button on docs moves a.txt under docs.
		menu("a.txt", R.id.btn_file_move);
		ListView move = (ListView) files.findViewById(R.id.file_list_move);
		assertEquals("[我的网盘]", names(move).toString());
		tap(move, "我的网盘");
		pick(move, "docs");
		Host.settle(1500);
		assertEquals("移动成功", toast());
		assertEquals(node("docs").id, node("a.txt").parentId);
		assertTrue(names(list).contains("a.txt"));
	}

	/** Move checks: the moved folder is not offered as a target; the item's own folder is refused. */
	@Test
	public void moveChecks() throws Exception {
		// When docs itself is moved, it is left out of the targets under the root; going back up
		// and picking the root, which already holds docs, is refused with a toast.
		menu("docs", R.id.btn_file_move);
		ListView move = (ListView) files.findViewById(R.id.file_list_move);
		tap(move, "我的网盘");
		assertFalse(names(move).contains("docs"));
		click(R.id.btleft);
		Host.settle(300);
		pick(move, "我的网盘");
		assertEquals("文件不能转移，因为现在已经在要转移的目录！", toast());
	}

	/** J60: a file, then a folder's files, are queued and TransferService writes them to the user's folder. */
	@Test
	public void downloadFileAndFolder() throws Exception {
		// The first download needs no confirmation; done() waits for the entry to finish, and its
		// flag must be 1.
		menu("a.txt", R.id.btn_file_download);
		assertEquals(1, done(node("a.txt").id).getFlag());
		assertEquals("hello", local("a.txt"));
		// Downloaded again over a longer local copy, the file holds the server's bytes alone.
		Files.write(new File(AppSetting.LOCALPATH + user + "/a.txt").toPath(), "hello, longer".getBytes());
		// A file that already exists locally asks first, and answer(null) confirms. After status
		// 4, the five-byte result over the thirteen-byte copy shows that the file was truncated,
		// not overwritten in place.
		menu("a.txt", R.id.btn_file_download);
		answer(null);
		assertEquals(4, Transfers.await(queued(node("a.txt").id), 4));
		assertEquals("hello", local("a.txt"));
		// A folder download queues the folder's files, and inner.txt lands directly in the user's
		// folder, not in a docs subfolder.
		menu("docs", R.id.btn_file_download);
		answer(null);
		done(node("inner.txt").id);
		assertEquals("in", local("inner.txt"));
		// A folder without files is refused with a toast before anything is queued.
		menu("云相机", R.id.btn_file_download);
		assertEquals("此文件夹下没有文件，无法下载", toast());
	}

	/** The transfer queue entry with that id. */
	private static Queue queued(int id) throws Exception {
		// Searches TransferService's queue by id and throws AssertionError naming the id, so a
		// missing entry fails the test clearly.
		for (Queue q : ((App) RuntimeEnvironment.getApplication()).getTransferService().getQueueList()) {
			if (q.getId() == id) {
				return q;
			}
		}
		throw new AssertionError("not queued: " + id);
	}

	/** Lets the transfer of that id run to its end and returns its queue entry. */
	private static Queue done(int id) throws Exception {
		// Polls until status reaches 4 or 30 rounds (15 s) pass, looking the entry up again each
		// round; it returns the entry either way, so callers assert on its fields.
		for (int i = 0; queued(id).getStatus() < 4 && i < 30; i++) {
			Host.settle(500);
		}
		return queued(id);
	}

	/** J61: a row's checkbox starts multi-select with that row checked; select-all checks every row. */
	@Test
	public void multiSelect() throws Exception {
		// The checkbox shows the edit list with only a.txt checked; setChecked on the select-all
		// toggle fires its change listener, which must check all 7 rows.
		select("a.txt");
		ListView edit = (ListView) files.findViewById(R.id.file_list_edit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("[a.txt]", checked(edit).toString());
		((android.widget.ToggleButton) files.findViewById(R.id.bar_all_select)).setChecked(true);
		assertEquals(7, checked(edit).size());
	}

	/**
	 * Every item is cast to FileInfo, so the edit list must hold no header or footer rows.
	 */
	private static List<String> checked(ListView edit) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < edit.getCount(); i++) {
			FileInfo info = (FileInfo) edit.getItemAtPosition(i);
			if (info.getIsCheck()) {
				names.add(info.getFileName());
			}
		}
		return names;
	}

	/** J62: the checked rows are deleted together; with none checked nothing is sent. */
	@Test
	public void batchDelete() throws Exception {
		// a.txt is checked by the select and x.bin by its checkbox; after the confirmed delete,
		// both are gone from the server and the main list is visible again.
		select("a.txt");
		ListView edit = (ListView) files.findViewById(R.id.file_list_edit);
		row(edit, "x.bin").findViewById(R.id.select_checkbox).performClick();
		click(R.id.bar_btn_delete);
		answer(null);
		assertNull(node("a.txt"));
		assertNull(node("x.bin"));
		assertEquals(View.VISIBLE, list.getVisibility());
		// Pressing p1.png's checkbox right after select unchecks it, leaving nothing checked, so
		// delete shows the no-selection toast instead of a dialog.
		select("p1.png");
		row(edit, "p1.png").findViewById(R.id.select_checkbox).performClick();
		click(R.id.bar_btn_delete);
		assertEquals("没有选中项，操作无法完成", toast());
	}

	/** J63: the checked rows are made public with one access code, then private again. */
	@Test
	public void batchPublicThenPrivate() throws Exception {
		// Both checked rows get the one typed access code. A later select of a.txt alone and the
		// private button need no dialog, so the test settles itself.
		select("a.txt");
		row((ListView) files.findViewById(R.id.file_list_edit), "x.bin").findViewById(R.id.select_checkbox)
				.performClick();
		click(R.id.bar_btn_public);
		answer("abc");
		assertEquals("设置公开成功", toast());
		assertEquals("abc", node("x.bin").accessPsw);
		assertTrue(node("a.txt").publicUrl.length() > 0);
		select("a.txt");
		click(R.id.bar_btn_private);
		Host.settle(2500);
		assertEquals("设置私密成功", toast());
		assertEquals("", node("a.txt").publicUrl);
	}

	/** J64: a local file picked in the upload browser is queued and uploaded into the current folder. */
	@Test
	public void uploadLocalFile() throws Exception {
		// Files go into the shadow external storage; the right title button opens the local
		// browser, which reuses the file_list_move list from move mode.
		File sd = Environment.getExternalStorageDirectory();
		Files.write(new File(sd, "up.txt").toPath(), "upload me".getBytes());
		new File(sd, "empty.txt").createNewFile();
		click(R.id.btright);
		Host.settle(300);
		ListView local = (ListView) files.findViewById(R.id.file_list_move);
		// The zero-byte file is refused with a toast before anything is queued; up.txt is then
		// uploaded into the root, the folder shown at the time.
		pick(local, "empty.txt");
		Host.settle(300);
		assertEquals("空文件不能上传！", toast());
		pick(local, "up.txt");
		waitFor("up.txt");
		assertEquals(root, node("up.txt").parentId);
	}

	/** J65: a local folder tree becomes server folders with its files uploaded; deeper than three levels is refused. */
	@Test
	public void uploadLocalFolderTree() throws Exception {
		// trip holds one subfolder, while deep/1/2/3 nests deeper than the three-level limit the
		// toast names.
		File sd = Environment.getExternalStorageDirectory();
		new File(sd, "trip/day1").mkdirs();
		Files.write(new File(sd, "trip/ta.txt").toPath(), "A".getBytes());
		Files.write(new File(sd, "trip/day1/tb.txt").toPath(), "B".getBytes());
		new File(sd, "deep/1/2/3").mkdirs();
		click(R.id.btright);
		Host.settle(300);
		ListView local = (ListView) files.findViewById(R.id.file_list_move);
		pick(local, "deep");
		assertEquals("上传的文件夹超过三层，请调整文件夹结构！", toast());
		// Back to the disk list at once: the list is refreshed after the walk on the main thread.
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		pick(local, "trip");
		click(R.id.btleft);
		waitFor("ta.txt");
		waitFor("tb.txt");
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(new ArrayList<Throwable>(), crashes);
		// The server tree must mirror the local one: ta.txt under trip, and tb.txt under day1.
		assertTrue(names(list).contains("trip"));
		assertEquals(node("trip").id, node("ta.txt").parentId);
		assertEquals(node("day1").id, node("tb.txt").parentId);
	}

	/** J26: with thumbnails on, an image row shows the server's thumbnail; off, the type icon. */
	@Test
	public void thumbnails() throws Exception {
		// Thumbnails are loaded after settling: the icon's tag must hold a view.do URL and its
		// bitmap must be the 3-pixel-wide PNG.
		Host.settle(1500);
		ImageView icon = (ImageView) row(list, "p1.png").findViewById(R.id.file_ico);
		assertTrue(String.valueOf(icon.getTag()).contains("view.do"));
		assertEquals(3, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// With the thumb preference off, the root is reloaded by entering docs and going back, and
		// the icon must then come from ic_type_img.
		new SharedPreferencesUtil(files).saveActive("thumb", false);
		tap(list, "docs");
		click(R.id.btleft);
		Host.settle(300);
		icon = (ImageView) row(list, "p1.png").findViewById(R.id.file_ico);
		assertEquals(R.drawable.ic_type_img, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/** Name checks: a folder name left empty by stripping is refused, for new folders and renames. */
	@Test
	public void nameChecks() throws Exception {
		click(R.id.create_folder);
		answer("???");
		assertEquals("名称须为1到40个字符，且不能只含特殊字符", toast());
		menu("docs", R.id.btn_file_rename);
		answer("*/*");
		assertEquals("名称须为1到40个字符，且不能只含特殊字符", toast());
		assertNotNull(node("docs"));
	}

	/** Level limit: folders can be created down to level 2 but not inside a level-3 folder. */
	@Test
	public void levelLimit() throws Exception {
		// l2 and l3 are added on the server under docs, and pull brings them into the list.
		// Walking down, create-folder is clickable inside l2 and not inside l3.
		BackendState s = Host.backend().state();
		synchronized (s) {
			BackendState.Node l2 = s.addNode(user, node("docs").id, "0", "l2", 0);
			s.addNode(user, l2.id, "0", "l3", 0);
		}
		pull();
		tap(list, "docs");
		tap(list, "l2");
		assertTrue(files.findViewById(R.id.create_folder).isClickable());
		tap(list, "l3");
		assertFalse(files.findViewById(R.id.create_folder).isClickable());
	}
}
