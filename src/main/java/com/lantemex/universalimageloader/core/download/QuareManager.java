/*
 * Holds one shared DefaultHttpClient behind a lazily created static instance.
 */
package com.lantemex.universalimageloader.core.download;

import org.apache.http.impl.client.DefaultHttpClient;

public class QuareManager {

	private static QuareManager quareManager;

	public final DefaultHttpClient mHttpClient;

	public QuareManager(DefaultHttpClient mHttpClient){
		this.mHttpClient = mHttpClient;
	}
	
	public static QuareManager getinstance(DefaultHttpClient mHttpClient) {
		// Only the first call's client is kept. Later calls return that same instance and ignore
		// their argument.
		if (quareManager == null) {
			quareManager = new QuareManager(mHttpClient);
		}
		return quareManager;
	}
}
