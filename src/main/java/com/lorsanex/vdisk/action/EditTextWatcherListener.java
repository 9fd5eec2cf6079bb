/*
 * The cut happens in afterTextChanged, once the change is applied, with a flag guarding the nested
 * call that the cut itself triggers.
 */
package com.lorsanex.vdisk.action;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Caps the text of a name field (folder, file, category, note title) at 40 characters: the
 * excess is cut off and the cursor is put back at the end.
 */
public class EditTextWatcherListener implements TextWatcher {

	private static final int MAX_LENGTH = 40;

	private final EditText mEditText;
	/** Set while afterTextChanged edits the text, whose change calls this watcher again. */
	private boolean mEditing = false;

	public EditTextWatcherListener(EditText target) {
		mEditText = target;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mEditing) {
			return;
		}
		if (s.length() > MAX_LENGTH) {
			mEditing = true;
			// A paste that brings the text to 45 characters runs delete(40, 45), which keeps the
			// first 40, and the nested call returns at once; text of exactly 40 is left alone.
			s.delete(MAX_LENGTH, s.length());
			mEditText.setSelection(s.length());
			mEditing = false;
		}
	}
}
