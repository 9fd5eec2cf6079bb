/*
 * EditText that passes two events to optional listeners: every selection change, and the release
 * of the back key before the input method sees it, together with the field's current text.
 */
package com.lorsanex.vdisk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Rich-text field of the note editor. It reports selection changes, so the format bar can follow
 * the cursor, and the back key that closes the soft keyboard.
 */
public class WPEditText extends EditText {

	public interface OnSelectionChangedListener {
		void onSelectionChanged();
	}

	public interface EditTextImeBackListener {
		void onImeBack(WPEditText view, String text);
	}

	private OnSelectionChangedListener onSelectionChangedListener;
	private EditTextImeBackListener onImeBackListener;

	public WPEditText(Context context) {
		super(context);
	}

	public WPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
		onSelectionChangedListener = listener;
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		onImeBackListener = listener;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// The super constructor already calls this, before any listener is set.
		if (onSelectionChangedListener != null) {
			onSelectionChangedListener.onSelectionChanged();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up of back is reported, so one press gives one call, and the event still
		// goes to the super method, so the keyboard closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& onImeBackListener != null) {
			// The text is passed as a plain String, so the listener gets no spans.
			onImeBackListener.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
