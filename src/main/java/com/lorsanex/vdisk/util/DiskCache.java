/*
 * Declares a string-keyed file cache: a membership test, the backing File, reads as a stream or a
 * decoded Bitmap, writes from a stream or a Bitmap, and cleanup and clear operations.
 */
package com.lorsanex.vdisk.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file cache keyed by strings that are already safe as file names (CacheManager URI-encodes
 * them).
 */
public interface DiskCache {

	public boolean exists(String key);

	public File getFile(String key);

	public InputStream getInputStream(String key) throws IOException;

	public Bitmap getBitmap(String key);

	public void store(String key, InputStream in);

	public void store(String key, Bitmap bmp);

	public void cleanup();

	public void clear();
}
