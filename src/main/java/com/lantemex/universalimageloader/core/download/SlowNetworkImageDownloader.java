/*
 * Wraps another downloader and adjusts the streams it returns. Every URI is passed on unchanged,
 * and only streams for HTTP or HTTPS URIs come back wrapped in a FlushedInputStream.
 */
package com.lantemex.universalimageloader.core.download;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decorator. Wraps streams of network URIs into {@link FlushedInputStream}.
 * 
 */
public class SlowNetworkImageDownloader implements ImageDownloader {

	private final ImageDownloader wrappedDownloader;

	public SlowNetworkImageDownloader(ImageDownloader wrappedDownloader) {
		this.wrappedDownloader = wrappedDownloader;
	}

	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		// The wrapped downloader is called first for every scheme, so its exceptions propagate
		// before any scheme check.
		InputStream imageStream = wrappedDownloader.getStream(imageUri, extra);

		// There is no default branch: other schemes fall out of the switch and return the original
		// stream.
		switch (Scheme.ofUri(imageUri)) {
			case HTTP:
			case HTTPS:
				imageStream = new FlushedInputStream(imageStream);
		}
		return imageStream;
	}
}
