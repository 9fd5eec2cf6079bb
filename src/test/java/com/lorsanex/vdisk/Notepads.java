/*
 * Static helpers shared by the notepad tests. qm returns the application's manager, so every
 * request made here carries the session set up by logIn. sortId and notes query the server
 * directly, rows and position read a list's adapter, and pull sends a drag gesture to the list.
 */
package com.lorsanex.vdisk;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorsanex.vdisk.model.Group;
import com.lorsanex.vdisk.model.NotepadInfo;
import com.lorsanex.vdisk.model.NotepadType;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;


import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Test helpers for the notepad screens: the logged-in user's requests, list rows and a pull. */
final class Notepads {

	/** Registers and logs in a new user through LoginActivity. */
	static void logIn() throws Exception {
		Accounts.logIn(Accounts.newUser("secret1"), "secret1");
	}

	/** The app's own QuareManager, which holds the logged-in session. */
	static QuareManager qm() {
		return ((App) RuntimeEnvironment.getApplication()).getQuareManager();
	}

	/** The id of the user's category of this name on the server. */
	static String sortId(String name) throws Exception {
		// A linear scan that returns the first category with this name, or null when there is
		// none. Tests use the null to check a rename or a delete.
		for (NotepadType type : qm().getNotepadTypelist()) {
			if (type.getSortName().equals(name)) {
				return type.getSortID();
			}
		}
		return null;
	}

	/** The user's notes on the server, every category. */
	static Group<NotepadInfo> notes() throws Exception {
		return qm().getTypeNotepadlist("0");
	}

	/** The list position (header counted) of the row showing this text. */
	static int position(ListView list, int id, String text) {
		// indexOf gives -1 for text that isn't shown. With one header, a missing text therefore
		// yields position 0, the header itself.
		return rows(list, id).indexOf(text) + list.getHeaderViewsCount();
	}

	/** The texts of a view id in the rows the list's adapter shows (header row excluded). */
	static List<String> rows(ListView list, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			// A new view is built for every position with no convertView, so rows scrolled off
			// screen are read too.
			android.view.View row = list.getAdapter().getView(i, null, list);
			out.add(((android.widget.TextView) row.findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Pulls the list down far enough and lets go, as a finger would. */
	static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		// The finger moves 590 px down in four steps, 50 ms apart, and lifts at 300 ms.
		// onTouchEvent is called directly, so no parent can intercept.
		int[] ys = { 10, 60, 200, 400, 600 };
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
	}
}
