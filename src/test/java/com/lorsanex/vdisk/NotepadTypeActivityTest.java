/*
 * Robolectric tests drive the notepad category screen against the backend that Host boots. Each
 * test logs in a fresh user through Notepads and creates categories on the server with the app's
 * own QuareManager. It then launches the screen and waits with Host.settle so the background fetch
 * can fill the list before any rows are read. The helpers open, list and names read the rows into
 * a set, and rename drives a row's expand button and its edit dialog. Assertions check toasts,
 * started intents and the server state, which is read back through Notepads.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.util.QuareManager;

import host.Host;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotepadTypeActivityTest {

	@Before
	public void setUp() throws Exception {
		// Host.boot runs before the login, because Notepads.logIn goes through LoginActivity.
		Host.boot();
		Notepads.logIn();
	}

	private static NotepadTypeActivity open() {
		NotepadTypeActivity types = Host.launch(NotepadTypeActivity.class, new Intent());
		// Waiting here lets the category request finish and fill the list before callers read
		// rows.
		Host.settle(3000);
		return types;
	}

	private static ListView list(NotepadTypeActivity types) {
		return (ListView) types.findViewById(R.id.notepad_list);
	}

	private static HashSet<String> names(NotepadTypeActivity types) {
		// A set is used because the tests don't assert the order in which the server returns
		// categories.
		return new HashSet<String>(Notepads.rows(list(types), R.id.file_name));
	}

	/** J18, J84: grid item 1 opens the categories fetched from the server; a pull fetches them again. */
	@Test
	public void homepageOpensCategoriesAndPullRefreshes() throws Exception {
		// The category exists on the server before launch, so the first fetch already includes it.
		// 未分类 is never added but is always listed.
		Notepads.qm().addNotepadType("工作");
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		((GridView) home.findViewById(R.id.mgridview)).performItemClick(null, 1, 1);
		NotepadTypeActivity types = (NotepadTypeActivity) Host.follow(home);
		Host.settle(3000);
		assertEquals(new HashSet<String>(Arrays.asList("未分类", "工作")), names(types));

		// 生活 is added after the screen has loaded, so only the pull-to-refresh below can make it
		// appear.
		Notepads.qm().addNotepadType("生活");
		Notepads.pull(list(types));
		Host.settle(3000);
		assertEquals(new HashSet<String>(Arrays.asList("未分类", "工作", "生活")), names(types));
	}

	/** J84 errors (E-REDIR): without a session the screen sends the user to log in again. */
	@Test
	public void expiredSessionGoesToLogin() throws Exception {
		// Clearing the static shared client's cookie store drops the session, so the screen's
		// first fetch fails.
		QuareManager.mHttpClient.getCookieStore().clear();
		NotepadTypeActivity types = open();
		assertEquals(types.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(types).getNextStartedActivity().getComponent()
				.getClassName());
		// After the toast the screen starts LoginActivity and finishes itself.
		assertTrue(types.isFinishing());
	}

	/** J85, J88: a row opens its notes; the create button opens a new uncategorised note. */
	@Test
	public void rowOpensNotesAndCreateOpensNewNote() throws Exception {
		Notepads.qm().addNotepadType("工作");
		NotepadTypeActivity types = open();
		ListView list = list(types);
		// The position includes the list header, as Notepads.position adds the header count.
		list.performItemClick(null, Notepads.position(list, R.id.file_name, "工作"), 0);
		Intent next = shadowOf(types).getNextStartedActivity();
		assertEquals(NotepadListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Notepads.sortId("工作"), next.getStringExtra("sortID"));
		assertEquals("工作", next.getStringExtra("sortName"));

		// The create button opens the note screen in create mode (flag 0) under 未分类, whose sortID
		// is "0", whatever category rows exist. fromTpye marks that it came from this screen.
		types.findViewById(R.id.btright).performClick();
		next = shadowOf(types).getNextStartedActivity();
		assertEquals(NotepadViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("flag", -1));
		assertEquals("0", next.getStringExtra("sortID"));
		assertEquals("未分类", next.getStringExtra("sortName"));
		assertTrue(next.getBooleanExtra("fromTpye", false));
	}

	/**
	 * Clicks the expand button on a row view newly built by the adapter rather than the one on
	 * screen. The latest dialog is then the rename prompt, whose content view is a single
	 * EditText.
	 */
	private static void rename(NotepadTypeActivity types, String from, String to) {
		ListView list = list(types);
		list.getAdapter().getView(Notepads.position(list, R.id.file_name, from), null, list)
				.findViewById(R.id.btn_file_expand).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(to);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits so the rename request and the list refresh finish before callers assert.
		Host.settle(3000);
	}

	/** J86: the row button renames the category on the server and in the list; bad names are refused. */
	@Test
	public void renameCategory() throws Exception {
		Notepads.qm().addNotepadType("工作");
		NotepadTypeActivity types = open();
		rename(types, "工作", "项目");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("未分类", "项目")), names(types));
		// The old name is gone from the server, so a rename replaces the category rather than
		// adding one.
		assertNull(Notepads.sortId("工作"));

		// A name made only of disallowed characters is refused with createFolder_check, and the
		// list is left unchanged.
		rename(types, "项目", "&#%!@$^<>|/\\*?");
		assertEquals(types.getString(R.string.createFolder_check), ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("未分类", "项目")), names(types));

		// Here the disallowed '#' is stripped rather than refused because other characters remain,
		// so "项目#2" is saved as "项目2".
		rename(types, "项目", "项目#2");
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("未分类", "项目2")), names(types));
		assertNotNull(Notepads.sortId("项目2"));
	}

	/** J87: a long press deletes the category after confirming; its notes move to 未分类. */
	@Test
	public void deleteCategory() throws Exception {
		Notepads.qm().addNotepadType("工作");
		// A note is put in 工作 so the delete can be seen moving it.
		Notepads.qm().notepadAdd("周报", "<p>本周</p>", Notepads.sortId("工作"));
		NotepadTypeActivity types = open();
		ListView list = list(types);
		int position = Notepads.position(list, R.id.file_name, "工作");
		// A finger held on the row: the long press asks, and opens nothing behind the dialog.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		int y = row.getTop() + row.getHeight() / 2;
		// Drains the activities already started, so the assertNull below sees only what this touch
		// starts.
		while (shadowOf(types).getNextStartedActivity() != null) {
		}
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Idling for twice the long-press timeout while the finger is still down lets the long
		// press fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		// The UP that follows the long press must not also count as a click that opens the
		// category's notes.
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(types).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要删除这个分类吗", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(3000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(new HashSet<String>(Arrays.asList("未分类")), names(types));
		// The note survives the delete and now carries sortID "0", the 未分类 id.
		NotepadInfo note = Notepads.notes().get(0);
		assertEquals("0", note.getSortID());
		// The screen stays open after the delete.
		assertFalse(types.isFinishing());
	}
}
