/*
 * Pass-through displayer: display hands back the very bitmap it receives and never touches the
 * ImageView.
 */
package com.lantemex.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Displayer that does nothing with the bitmap and returns it unchanged */
public final class FakeBitmapDisplayer implements BitmapDisplayer {

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView) {
		return bitmap;
	}
}
