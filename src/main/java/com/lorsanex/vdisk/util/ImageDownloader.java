/*
 * Fills ImageViews with thumbnails from three layers: a process-wide LruCache, a per-user disk
 * cache, then the network. download() runs on the UI thread and serves memory hits itself. Misses
 * go to three worker threads, which call load() and post the result to the main looper. A fetched
 * bitmap always enters the memory cache, even if its view was reused meanwhile, so the next bind
 * of that URL is an instant hit.
 */
package com.lorsanex.vdisk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Loads list-row thumbnails. A hit in the memory cache is shown at once; otherwise the default
 * image is shown and a worker thread reads the disk cache (&lt;user&gt;/thumbcache/) or fetches the
 * URL through the shared, logged-in QuareManager.mHttpClient. The URL is kept as the view's tag,
 * and a result is only applied while the view still has that tag and the placeholder, so recycled
 * rows never get a late image.
 */
public class ImageDownloader {
	private static final String TAG = "ImageDownloader";

	/**
	 * The cap is in bytes as measured by sizeOf. A 100×100 ARGB_8888 bitmap is 400 bytes per row ×
	 * 100 rows = 40,000 bytes, so a 64 MB heap (a 4 MB cache) holds about a hundred before the
	 * least recently used one is evicted.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 16)) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	/**
	 * Views may only be changed on the main thread, so results are posted there.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	private final Context mContext;

	private final CacheManager mDiskCache;

	public ImageDownloader(Context c) {
		mContext = c;
		String username = new SharedPreferencesUtil(c).readString("username");
		// The folder name includes the username, so each account has its own disk cache.
		mDiskCache = new CacheManager(username + "/thumbcache");
	}

	public void download(final String url, final ImageView view, int defaultResId) {
		// The tag is set first, even on a memory hit, so an earlier request still running for this
		// view sees another URL and leaves it alone.
		view.setTag(url);
		Bitmap cached = sMemoryCache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		// The posted check compares against this exact Drawable object.
		final Drawable placeholder = mContext.getResources().getDrawable(defaultResId);
		view.setImageDrawable(placeholder);
		sExecutor.execute(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				sMemoryCache.put(url, bitmap);
				sHandler.post(new Runnable() {

					@Override
					public void run() {
						// The adapter may have rebound the row to another file, or set a type
						// icon directly; then the view is left alone.
						if (url.equals(view.getTag()) && view.getDrawable() == placeholder) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Runs on a worker thread. Returns null when the server answers with something that is not an
	 * image, for example after the session expired; such answers are not cached.
	 */
	private Bitmap load(String url) {
		Bitmap bitmap = mDiskCache.getBitmap(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = QuareManager.mHttpClient.execute(get);
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// consumeContent releases the shared client's connection so it can be reused.
				entity.consumeContent();
				return null;
			}
			byte[] data = EntityUtils.toByteArray(entity);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null) {
				// The bytes already read are stored only after decoding has shown they form an
				// image.
				mDiskCache.store(url, new ByteArrayInputStream(data));
			}
			return bitmap;
		} catch (Exception e) {
			// abort frees the connection after any exception.
			get.abort();
			Log.w(TAG, "thumbnail failed: " + url, e);
			return null;
		}
	}
}
