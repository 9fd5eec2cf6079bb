/*
 * Plain TextView subclass with only the XML-inflation constructor, so it can be inflated from
 * layouts but not built in code.
 */
package com.lorsanex.vdisk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the plain-text file reader (readbook layout).
 */
public class CustomTxtView extends TextView {

	public CustomTxtView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
