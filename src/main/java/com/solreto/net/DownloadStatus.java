/*
 * Integer status codes; ERROR is passed to onFailure, and DOWNLOADED or ERROR tags each
 * DownloadResult.
 */
package com.solreto.net;

public class DownloadStatus {
	public static final int IDLE=0;
	public static final int CONNECTING=1;
	public static final int CONNECTED=2;
	public static final int DOWNLOADING=3;
	public static final int CLOSED=4;
	public static final int ERROR=5;
	public static final int CANCELED=6;
	public static final int TIMEDOUT=7;
	public static final int DOWNLOADED=8;
}
