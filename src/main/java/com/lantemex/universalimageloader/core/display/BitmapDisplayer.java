package com.lantemex.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Displays bitmap in {@link ImageView}. Implementers can apply some animation
 * effects for displaying
 */
public interface BitmapDisplayer {
	/**
	 * Displays bitmap in {@link ImageView}.
	 * 
	 * @param bitmap
	 *            {@link Bitmap} to display
	 * @param imageView
	 *            Image view to display Bitmap in
	 * @return Displayed bitmap
	 */
	Bitmap display(Bitmap bitmap, ImageView imageView);
}
