package com.lantemex.universalimageloader.core.decode;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

/**
 * Provide decoding image {@link Bitmap bitmap source} to target ImageView
 * 
 */
public interface ImageDecoder {

	/**
	 * Decode image {@link Bitmap bitmap source} to target ImageView
	 * 
	 * @param imageDecodingInfo
	 *            Image decoding information
	 * @return Decoded bitmap
	 * @throws IOException
	 */
	Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException;
}
