/*
 * Pairs a status code with an optional body, both fixed at construction and read through two
 * getters; the one-argument constructor leaves the body null.
 */
package com.solreto.net;

/**
 * Outcome of a synchronous request: a DownloadStatus code and, when downloaded, the body.
 */
public class DownloadResult {

	private int status;
	private byte[] data;

	public DownloadResult(int status) {
		this(status, null);
	}

	public DownloadResult(int status, byte[] data) {
		this.status = status;
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The response body; null when the request failed.
	 */
	public byte[] getData() {
		return data;
	}
}
