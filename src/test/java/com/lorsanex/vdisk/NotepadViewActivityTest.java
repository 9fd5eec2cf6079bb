/*
 * Tests the note screen in view, edit and create modes against the booted backend. setUp logs in,
 * creates the 工作 category and caches the category list as the category screen would. view() adds a
 * note on the server, caches the note list and opens the note with flag 1. create() opens an empty
 * note with flag 0. The helpers type one character at a time at the cursor, tap with raw touch
 * events, press BACK and confirm the latest dialog. Results are read from the WebView's loaded
 * HTML, from toasts, from the result code and from the stored content read back from the server.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotepadViewActivityTest {

	/**
	 * Server id of the 工作 category. It is used as the sortID of the notes these tests open.
	 */
	private String work;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Notepads.logIn();
		Notepads.qm().addNotepadType("工作");
		work = Notepads.sortId("工作");
		// The category screen caches the categories before any note screen opens.
		InfoHelper.saveAllNotepadTypeInfo(RuntimeEnvironment.getApplication(), Notepads.qm().getNotepadTypelist());
	}

	private NotepadViewActivity view(String title, String html) throws Exception {
		// notepadAdd's result carries the new note's id in its message.
		String id = Notepads.qm().notepadAdd(title, html, work).getMessage();
		// The list screen caches the notes before one is opened.
		InfoHelper.saveAllNotepadInfo(RuntimeEnvironment.getApplication(), Notepads.notes());
		// flag 1 with an id and a title opens an existing note. sortID and sortName name its
		// category.
		Intent intent = new Intent().putExtra("flag", 1).putExtra("id", id).putExtra("title", title)
				.putExtra("sortID", work).putExtra("sortName", "工作");
		NotepadViewActivity note = Host.launch(NotepadViewActivity.class, intent);
		Host.settle(3000);
		return note;
	}

	private static NotepadViewActivity create(String sortId, String sortName, boolean fromType) {
		// flag 0 with no id opens an empty note. When fromTpye is true, a saved note starts
		// NotepadListActivity and finishes. When it is false, the screen instead returns RESULT_OK
		// with the sortID.
		Intent intent = new Intent().putExtra("flag", 0).putExtra("sortID", sortId).putExtra("sortName", sortName)
				.putExtra("fromTpye", fromType);
		return Host.launch(NotepadViewActivity.class, intent);
	}

	private static EditText content(Activity note) {
		return (EditText) note.findViewById(R.id.postContent);
	}

	private static void type(Activity note, String text) {
		// One key at a time, as the keyboard types.
		for (int i = 0; i < text.length(); i++) {
			Editable editable = content(note).getText();
			// Inserting at the cursor moves the cursor past the new character, so each character
			// lands after the previous one. For example, with the cursor at 1 in "本周完成", typing
			// "已" gives "本已周完成".
			editable.insert(content(note).getSelectionStart(), text.substring(i, i + 1));
		}
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// DOWN and UP at the same point 50 ms apart count as a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void back(Activity note) {
		// Calls onKeyDown directly instead of dispatching the key through the window.
		note.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// settle(0) runs what is already queued without waiting any further.
		Host.settle(0);
	}

	private static String title(Activity note) {
		return ((TextView) note.findViewById(R.id.tvTop)).getText().toString();
	}

	private static String shown(Activity note) {
		// The last HTML passed to loadDataWithBaseURL. Callers use contains because the note's
		// HTML is embedded in a larger page.
		return shadowOf((WebView) note.findViewById(R.id.html)).getLastLoadDataWithBaseURL().data;
	}

	/** J93, J94: the note's content is fetched and shown; edited, it is saved to the server. */
	@Test
	public void viewThenEditNote() throws Exception {
		NotepadViewActivity note = view("周报", "<p>本周<strong>完成</strong></p>");
		assertEquals("周报", ((TextView) note.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(shown(note).contains("<p>本周<strong>完成</strong></p>"));
		// The loading layer is hidden once the content has been fetched.
		assertEquals(View.GONE, note.findViewById(R.id.layout_loading).getVisibility());

		// The first press of btright switches to edit mode, and a second press saves.
		note.findViewById(R.id.btright).performClick();
		assertEquals(View.VISIBLE, note.findViewById(R.id.et_title).getVisibility());
		// The edit field shows the content as plain text with the tags gone. trim drops the
		// whitespace around it.
		assertEquals("本周完成", content(note).getText().toString().trim());
		Accounts.type(note, R.id.et_title, "周报二");
		content(note).setSelection(1);
		// The saved HTML below keeps the strong tag around 完成, so the edit is written back into
		// the original markup.
		type(note, "已");
		note.findViewById(R.id.btright).performClick();
		Host.settle(3000);
		assertEquals(note.getString(R.string.notepad_edit_sucess), ShadowToast.getTextOfLatestToast());
		// RESULT_OK is set for the screen that opened the note.
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		NotepadInfo saved = Notepads.notes().get(0);
		assertEquals("周报二", saved.getTitle());
		assertEquals(work, saved.getSortID());
		assertEquals("<p>本已周<strong>完成</strong></p>", Notepads.qm().getNotepadContent(saved.getId()).getContent());
	}

	/** J94, J97: the cursor on a link at the very start opens it; confirmed, the link is replaced. */
	@Test
	public void editLinkAtStart() throws Exception {
		NotepadViewActivity note = view("书签", "<p><a href=\"http://a.example/\">旧站</a>之后</p>");
		note.findViewById(R.id.btright).performClick();
		// Putting the cursor inside a link at offset 1 opens the link dialog by itself. Field 0 is
		// the URL and field 1 is the link text.
		content(note).setSelection(1);
		ViewGroup fields = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("旧站", ((EditText) fields.getChildAt(1)).getText().toString());
		((EditText) fields.getChildAt(0)).setText("http://b.example/");
		((EditText) fields.getChildAt(1)).setText("新站");
		confirm();
		// The edit field shows only the link text, while the saved HTML keeps the new href.
		assertEquals("新站之后", content(note).getText().toString().trim());
		note.findViewById(R.id.btright).performClick();
		Host.settle(3000);
		assertEquals("<p><a href=\"http://b.example/\">新站</a>之后</p>",
				Notepads.qm().getNotepadContent(Notepads.notes().get(0).getId()).getContent());
	}

	/** J93 errors: offline, the copy cached when the note was last viewed is shown, and not editable. */
	@Test
	public void offlineShowsCachedCopy() throws Exception {
		NotepadViewActivity note = view("周报", "<p>本周</p>");
		Intent intent = note.getIntent();
		// Opening and then closing a socket gives a local port that nothing listens on. Saved as
		// proxy_port and applied with setProxy, it makes every request fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		new SharedPreferencesUtil(note).saveInt("proxy_port", closed.getLocalPort());
		((App) note.getApplication()).setProxy();
		// The note is reopened with the same intent, so only the copy cached by the first view can
		// be shown.
		note = Host.launch(NotepadViewActivity.class, intent);
		Host.settle(3000);
		// No error toast appears when the cached copy is shown.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(shown(note).contains("<p>本周</p>"));
		note.findViewById(R.id.btright).performClick();
		assertEquals("无法编辑", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, note.findViewById(R.id.et_title).getVisibility());
	}

	private static void addCategory(Activity note, ListView list, String name) {
		// The last adapter row is the add-category entry, and clicking it opens the new-category
		// dialog.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(note.getString(R.string.notepad_newtype_tip), shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(name);
		confirm();
		// Waits so the create request and the popup's list refresh finish.
		Host.settle(3000);
	}

	/** J95, J96: a new note takes the category chosen in the popup, which can add a category. */
	@Test
	public void createNoteInChosenCategory() throws Exception {
		NotepadViewActivity note = create("0", "未分类", true);
		assertEquals("未分类", title(note));
		// Clicking the title area opens the category popup.
		note.findViewById(R.id.title_area).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list);
		int last = list.getAdapter().getCount() - 1;
		assertEquals("添加分类", ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.type_name))
				.getText().toString());

		// "<>?" is refused with createFolder_check. The popup must be reopened before the next
		// add.
		addCategory(note, list, "<>?");
		assertEquals(note.getString(R.string.createFolder_check), ShadowToast.getTextOfLatestToast());
		note.findViewById(R.id.title_area).performClick();
		addCategory(note, list, "生活");
		assertTrue(Notepads.sortId("生活") != null);

		note.findViewById(R.id.title_area).performClick();
		list.performItemClick(null, Notepads.position(list, R.id.type_name, "生活"), 0);
		assertEquals("生活", title(note));
		// Choosing a category closes the popup and shows its name as the title.
		assertFalse(popup.isShowing());

		note.findViewById(R.id.btright).performClick();
		// Saving with empty content is refused with notepad_content_check.
		assertEquals(note.getString(R.string.notepad_content_check), ShadowToast.getTextOfLatestToast());
		type(note, "牛奶");
		note.findViewById(R.id.btright).performClick();
		Host.settle(3000);
		assertEquals(note.getString(R.string.notepad_add_sucess), ShadowToast.getTextOfLatestToast());
		NotepadInfo saved = Notepads.notes().get(0);
		// No title was typed, so the note gets the default notepad_title.
		assertEquals(note.getString(R.string.notepad_title), saved.getTitle());
		assertEquals(Notepads.sortId("生活"), saved.getSortID());
		// fromTpye was true, so saving starts the list screen of the chosen category and finishes.
		Intent next = shadowOf(note).getNextStartedActivity();
		assertEquals(NotepadListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Notepads.sortId("生活"), next.getStringExtra("sortID"));
		assertTrue(note.isFinishing());
	}

	/** J97: in the full-screen editor the toggles style what is typed and the link button adds a link. */
	@Test
	public void formatTextWhileTyping() throws Exception {
		NotepadViewActivity note = create(work, "工作", false);
		EditText content = content(note);
		// A tap on the content enters full-screen editing: the format bar is shown, section1 is
		// hidden and the EditText is moved into postContentEditorWrapper.
		tap(content);
		assertEquals(View.VISIBLE, note.findViewById(R.id.formatBar).getVisibility());
		assertEquals(View.GONE, note.findViewById(R.id.section1).getVisibility());
		assertSame(note.findViewById(R.id.postContentEditorWrapper), content.getParent());

		// Each toggle is switched on, text is typed, and it is switched off again, so each style
		// covers only its own characters, as the HTML checked at the end shows.
		note.findViewById(R.id.bold).performClick();
		type(note, "粗体");
		note.findViewById(R.id.bold).performClick();
		note.findViewById(R.id.underline).performClick();
		type(note, "下划");
		note.findViewById(R.id.underline).performClick();
		note.findViewById(R.id.strike).performClick();
		type(note, "删");
		note.findViewById(R.id.strike).performClick();
		note.findViewById(R.id.em).performClick();
		type(note, "斜");
		note.findViewById(R.id.em).performClick();

		note.findViewById(R.id.link).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first confirm has empty fields, so it toasts "请输入URL" and the dialog stays open.
		confirm();
		assertEquals("请输入URL", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("http://a.example/");
		((EditText) fields.getChildAt(1)).setText("链接");
		confirm();
		Host.settle(100);

		// BACK leaves full screen, hides the format bar and moves the EditText back into the small
		// wrapper.
		back(note);
		assertEquals(View.GONE, note.findViewById(R.id.formatBar).getVisibility());
		assertSame(note.findViewById(R.id.postContentEditorSmallWrapper), content.getParent());
		note.findViewById(R.id.btright).performClick();
		Host.settle(3000);
		assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
		// fromTpye was false, so the result intent carries the note's sortID instead of starting a
		// screen.
		assertEquals(work, shadowOf(note).getResultIntent().getStringExtra("sortID"));
		assertEquals("<p><strong>粗体</strong><u>下划</u><strike>删</strike><em>斜</em>"
				+ "<a href=\"http://a.example/\">链接</a></p>",
				Notepads.qm().getNotepadContent(Notepads.notes().get(0).getId()).getContent());
	}

	/** J98: BACK leaves full screen, then asks before dropping a new note or an edit; VIEW just closes. */
	@Test
	public void leaveTheEditor() throws Exception {
		NotepadViewActivity note = create("0", "未分类", true);
		tap(content(note));
		// The first BACK only leaves full screen. The second asks notepad_quit_notif before
		// dropping the new note.
		back(note);
		assertFalse(note.isFinishing());
		back(note);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(note.getString(R.string.notepad_quit_notif), shadowOf(dialog).getTitle().toString());
		confirm();
		assertTrue(note.isFinishing());

		note = view("周报", "<p>本周</p>");
		note.findViewById(R.id.btright).performClick();
		type(note, "改");
		// btleft in edit mode asks notepad_cancel_notif. Confirming goes back to view mode, and
		// the server content stays unchanged.
		note.findViewById(R.id.btleft).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(note.getString(R.string.notepad_cancel_notif), shadowOf(dialog).getTitle().toString());
		confirm();
		assertEquals(View.VISIBLE, note.findViewById(R.id.html).getVisibility());
		assertEquals(View.GONE, note.findViewById(R.id.et_title).getVisibility());
		assertEquals("<p>本周</p>", Notepads.qm().getNotepadContent(Notepads.notes().get(0).getId()).getContent());

		// In view mode BACK closes at once, with RESULT_CANCELED because nothing was saved.
		back(note);
		assertTrue(note.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(note).getResultCode());
	}
}
