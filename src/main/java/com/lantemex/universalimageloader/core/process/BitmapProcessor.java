package com.lantemex.universalimageloader.core.process;

import android.graphics.Bitmap;

/**
 * Provide processing of {@linkplain Bitmap bitmaps}.
 * 
 */
public interface BitmapProcessor {
	/**
	 * Process original {@link Bitmap image bitmap}
	 * 
	 * @param bitmap
	 *            Original bitmap
	 * @return Processed bitmap
	 */
	Bitmap process(Bitmap bitmap);
}
