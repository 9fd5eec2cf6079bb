/*
 * Covers the list of notes in one category. setUp logs in through Notepads and creates, on the
 * server, a category and two notes: one in that category and one under sort id "0". open()
 * launches the screen with the sortID and sortName extras and waits for its fetch. Assertions read
 * row titles through Notepads.rows and the intents the screen starts.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanex.vdisk.util.InfoHelper;

import host.Host;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotepadListActivityTest {

	/**
	 * The created category's sort id, looked up by its name once it exists.
	 */
	private String work;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		Notepads.logIn();
		Notepads.qm().addNotepadType("工作");
		work = Notepads.sortId("工作");
		Notepads.qm().notepadAdd("周报", "<p>本周</p>", work);
		// Sort id "0" holds this note; deleteNote opens it under that id.
		Notepads.qm().notepadAdd("购物", "<p>牛奶</p>", "0");
	}

	private static NotepadListActivity open(String sortId, String sortName) {
		Intent intent = new Intent().putExtra("sortID", sortId).putExtra("sortName", sortName);
		NotepadListActivity notes = Host.launch(NotepadListActivity.class, intent);
		// The wait covers the screen's note fetch.
		Host.settle(3000);
		return notes;
	}

	private static ListView list(Activity notes) {
		return (ListView) notes.findViewById(R.id.notepad_list);
	}

	/** J89, J90: the notes of the category only, fetched and pulled again; a row opens its note. */
	@Test
	public void listsCategoryNotesAndOpensOne() throws Exception {
		NotepadListActivity notes = open(work, "工作");
		assertEquals("工作", ((TextView) notes.findViewById(R.id.tvTop)).getText().toString());
		// Only the category's own note is listed; the note under "0" is left out.
		assertEquals(Arrays.asList("周报"), Notepads.rows(list(notes), R.id.notepadTitle));

		// The note is added after the screen loaded, so it appears only after a pull.
		Notepads.qm().notepadAdd("月报", "<p>本月</p>", work);
		Notepads.pull(list(notes));
		Host.settle(3000);
		assertEquals(2, Notepads.rows(list(notes), R.id.notepadTitle).size());

		// The row position is found by title, and the click passes no view and id 0.
		list(notes).performItemClick(null, Notepads.position(list(notes), R.id.notepadTitle, "月报"), 0);
		Intent next = shadowOf(notes).getNextStartedActivity();
		assertEquals(NotepadViewActivity.class.getName(), next.getComponent().getClassName());
		// A flag of 1 opens an existing note, identified by a non-empty id and its category.
		assertEquals(1, next.getIntExtra("flag", -1));
		assertEquals("月报", next.getStringExtra("title"));
		assertEquals(work, next.getStringExtra("sortID"));
		assertTrue(next.getStringExtra("id").length() > 0);

		// Viewing the note caches it in its category, so the category still lists both. The
		// category screen, which this one is opened from, has cached the categories.
		InfoHelper.saveAllNotepadTypeInfo(notes, Notepads.qm().getNotepadTypelist());
		// Launching the viewer with the very intent the list started lets it cache the note before
		// the list is opened again.
		Host.launch(NotepadViewActivity.class, next);
		Host.settle(3000);
		assertEquals(2, Notepads.rows(list(open(work, "工作")), R.id.notepadTitle).size());
	}

	/** J91: a long press and 删除 delete the note on the server and from the list. */
	@Test
	public void deleteNote() throws Exception {
		NotepadListActivity notes = open("0", "未分类");
		ListView list = list(notes);
		assertEquals(Arrays.asList("购物"), Notepads.rows(list, R.id.notepadTitle));
		// The listener is called directly with position 1 and no view, and item 0 of the dialog it
		// shows is the delete choice.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.settle(3000);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), Notepads.rows(list, R.id.notepadTitle));
		// On the server only the note of the other category is left.
		assertEquals(1, Notepads.notes().size());
		assertEquals("周报", Notepads.notes().get(0).getTitle());
	}

	/** J92: an empty category offers its add button; a saved note in another category follows it. */
	@Test
	public void addNoteFromEmptyCategory() throws Exception {
		Notepads.qm().addNotepadType("生活");
		String life = Notepads.sortId("生活");
		NotepadListActivity notes = open(life, "生活");
		View add = notes.findViewById(R.id.addNotepad_btn);
		// With no notes in the category, the add button is shown.
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent next = shadowOf(notes).getNextStartedActivity();
		assertEquals(NotepadViewActivity.class.getName(), next.getComponent().getClassName());
		// A flag of 0 means a new note in this category, with fromTpye false.
		assertEquals(0, next.getIntExtra("flag", -1));
		assertEquals(life, next.getStringExtra("sortID"));
		assertFalse(next.getBooleanExtra("fromTpye", true));

		// btright also starts a new note carrying this category.
		notes.findViewById(R.id.btright).performClick();
		next = shadowOf(notes).getNextStartedActivity();
		assertEquals(life, next.getStringExtra("sortID"));
		// The result carries another category, so the screen switches its title and list to that
		// category.
		shadowOf(notes).receiveResult(next, Activity.RESULT_OK,
				new Intent().putExtra("sortID", work).putExtra("sortName", "工作"));
		assertEquals("工作", ((TextView) notes.findViewById(R.id.tvTop)).getText().toString());
		assertEquals(Arrays.asList("周报"), Notepads.rows(list(notes), R.id.notepadTitle));

		// An edit's result names no category; the next new note keeps this one's name.
		shadowOf(notes).receiveResult(next, Activity.RESULT_OK, new Intent());
		// The name from the last named result is kept for the next new note.
		notes.findViewById(R.id.btright).performClick();
		assertEquals("工作", shadowOf(notes).getNextStartedActivity().getStringExtra("sortName"));
	}
}
