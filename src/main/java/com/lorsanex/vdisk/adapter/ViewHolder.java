/*
 * Holds an image, a text and a layout view for reuse in a list row.
 */
package com.lorsanex.vdisk.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder {
	ImageView imageView;
	TextView textView;
	RelativeLayout rl;
}
