/*
 * File cache under external storage. The constructor fixes the folder and creates it, and every
 * store creates it again in case it was removed. Each key maps straight to a file name, and reads
 * go to that file. Writes replace any old content and delete partial files on failure. cleanup and
 * clear walk only the top level of the folder.
 */
package com.lorsanex.vdisk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DiskCache on external storage: one file per key in &lt;sdcard&gt;/&lt;appDirName&gt;/&lt;cacheName&gt;/,
 * with a .nomedia file so the gallery does not index it.
 */
public class BaseDiskCache implements DiskCache {
	private static final String TAG = "BaseDiskCache";
	private static final String NOMEDIA = ".nomedia";

	private final File mStorageDirectory;

	public BaseDiskCache(String appDirName, String cacheName) {
		// The storage path is read once, at construction.
		File baseDirectory = new File(Environment.getExternalStorageDirectory(), appDirName);
		mStorageDirectory = new File(baseDirectory, cacheName);
		createDirectory();
	}

	/**
	 * The folder can be deleted from outside (clearing the user folder), so it is created again
	 * before each store.
	 */
	private void createDirectory() {
		if (!mStorageDirectory.exists()) {
			// The mkdirs result is not checked. If it fails, the later FileOutputStream throws and
			// store catches it.
			mStorageDirectory.mkdirs();
		}
		File nomedia = new File(mStorageDirectory, NOMEDIA);
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				// Only logged: the cache still works, but its files may then show up in the
				// gallery.
				Log.w(TAG, "Unable to create .nomedia file in " + mStorageDirectory);
			}
		}
	}

	@Override
	public boolean exists(String key) {
		return getFile(key).exists();
	}

	@Override
	public File getFile(String key) {
		// The key is used as the file name unchanged; no hashing or escaping happens, so a '/' in
		// a key points into a subfolder.
		return new File(mStorageDirectory, key);
	}

	@Override
	public InputStream getInputStream(String key) throws IOException {
		// Throws FileNotFoundException when the key is missing. The caller owns the returned
		// stream and must close it.
		return new FileInputStream(getFile(key));
	}

	/**
	 * Null when the file is missing or does not decode.
	 */
	@Override
	public Bitmap getBitmap(String key) {
		File file = getFile(key);
		if (!file.exists()) {
			return null;
		}
		// Decodes at full size with no sampling, and returns null for a file that is not an image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/**
	 * Copies the stream into the key's file. The stream stays open; a partial file is deleted.
	 */
	@Override
	public void store(String key, InputStream in) {
		createDirectory();
		File file = getFile(key);
		OutputStream out = null;
		try {
			// Opening truncates any existing file, so storing a key again replaces its content.
			out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closed inside the try, so a failure on close also deletes the file. out is then
			// nulled so the catch won't close it a second time.
			out.close();
			out = null;
		} catch (IOException e) {
			Log.w(TAG, "store failed: " + key, e);
			closeQuietly(out);
			file.delete();
		}
	}

	@Override
	public void store(String key, Bitmap bmp) {
		createDirectory();
		File file = getFile(key);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, and the quality value 100 has no effect on it.
			boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			out = null;
			// compress returns false when it could not write the image, and the partial file is
			// removed.
			if (!written) {
				file.delete();
			}
		} catch (IOException e) {
			Log.w(TAG, "store failed: " + key, e);
			closeQuietly(out);
			file.delete();
		}
	}

	/**
	 * Deletes empty files, which only an interrupted store leaves behind.
	 */
	@Override
	public void cleanup() {
		// listFiles gives null when the folder is missing or unreadable, and then this returns at
		// once.
		File[] files = mStorageDirectory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Example: a 0-byte a.jpg is removed, while a 1-byte file stays.
			if (file.isFile() && !NOMEDIA.equals(file.getName()) && file.length() == 0) {
				file.delete();
			}
		}
	}

	/**
	 * Deletes every cached file, keeping .nomedia.
	 */
	@Override
	public void clear() {
		File[] files = mStorageDirectory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Subfolders are skipped, so only the top level is emptied.
			if (file.isFile() && !NOMEDIA.equals(file.getName())) {
				file.delete();
			}
		}
	}

	private static void closeQuietly(OutputStream out) {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
		}
	}
}
