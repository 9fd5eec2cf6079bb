/*
 * Subclass with no behaviour of its own: its type alone lets WPHtml tell user underlines from
 * other underline spans.
 */
package com.lorsanex.vdisk.view;

import android.text.style.UnderlineSpan;

/**
 * Underline set by the user in the note editor, told apart from the UnderlineSpan the keyboard
 * puts on composing text. Only this span is written as {@code <u>} by WPHtml.toHtml.
 */
public class WPUnderlineSpan extends UnderlineSpan {

	public WPUnderlineSpan() {
		super();
	}
}
