/*
 * Wraps a DiskCache and URL-encodes every key with Uri.encode before delegating, so keys
 * containing slashes or spaces map to a single flat name; "a/b c" becomes "a%2Fb%20c". The
 * one-argument constructor builds a BaseDiskCache under a fixed root name plus the given cache
 * name.
 */
package com.lorsanex.vdisk.util;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;

public class CacheManager extends Observable {
	private static final String TAG = "CacheManager";

	private final DiskCache mDiskCache;

	public CacheManager(String cacheName) {
		this(new BaseDiskCache("XinhuaClouddisk", cacheName));
	}

	public CacheManager(DiskCache diskCache) {
		mDiskCache = diskCache;
	}

	public boolean exists(String key) {
		return mDiskCache.exists(Uri.encode(key));
	}

	public File getFile(String key) {
		return mDiskCache.getFile(Uri.encode(key));
	}

	public InputStream getInputStream(String key) throws IOException {
		return mDiskCache.getInputStream(Uri.encode(key));
	}

	public Bitmap getBitmap(String key) {
		return mDiskCache.getBitmap(Uri.encode(key));
	}

	public void store(String key, InputStream in) {
		mDiskCache.store(Uri.encode(key), in);
	}

	public void store(String key, Bitmap in) {
		mDiskCache.store(Uri.encode(key), in);
	}

	public void cleanup() {
		mDiskCache.cleanup();
	}

	public void clear() {
		mDiskCache.clear();
	}

}
