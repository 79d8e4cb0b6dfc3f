/*
 * Listener base with empty defaults, so a subclass overrides only the events it needs.
 */
package com.solreto.net;

public abstract class IDownloadListener {
	public void onStart() { } 
	public void onSuccess(byte[] content) { }
	public void onCancel() { }
	public void onFailure(int code) { }
	public void onProgress(long loaded,long total) { }
	public void onFinish() { }
}
