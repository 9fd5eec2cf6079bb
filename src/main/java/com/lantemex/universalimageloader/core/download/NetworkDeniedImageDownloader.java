/*
 * Wraps another downloader and lets only non-network URIs reach it. getStream sorts the URI by
 * scheme, refuses HTTP and HTTPS, and passes every other scheme to the wrapped instance with the
 * same arguments.
 */
package com.lantemex.universalimageloader.core.download;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decorator. Prevents downloads from network, throws {@link IllegalStateException exception} if try to download
 * image by network URI.
 *
 */
public class NetworkDeniedImageDownloader implements ImageDownloader {

	private final ImageDownloader wrappedDownloader;

	public NetworkDeniedImageDownloader(ImageDownloader wrappedDownloader) {
		this.wrappedDownloader = wrappedDownloader;
	}

	/**
	 * Doesn't retrieve stream for network URI
	 *
	 * @throws IllegalStateException
	 *             if try to download image by network URI
	 */
	@Override
	public InputStream getStream(String imageUri, Object extra) throws IOException {
		switch (Scheme.ofUri(imageUri)) {
			case HTTP:
			case HTTPS:
				// Thrown before the wrapped downloader is called, so no network stream is ever
				// opened. The exception carries no message.
				throw new IllegalStateException();
			default:
				return wrappedDownloader.getStream(imageUri, extra);
		}
	}
}
