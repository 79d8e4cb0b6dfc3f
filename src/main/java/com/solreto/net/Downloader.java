/*
 * Lazily creates one shared UrlDownloader; the method is synchronized so concurrent first calls
 * get the same instance.
 */
package com.solreto.net;

public class Downloader  {
	private static IDownloader instance;

	public static synchronized IDownloader getInstance() {
		if (instance==null) {
			instance=new UrlDownloader();
		}
		return instance;
	}

}
