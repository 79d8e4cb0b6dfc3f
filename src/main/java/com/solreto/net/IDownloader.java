package com.solreto.net;

/**
 * The async methods return the already started worker thread. Interrupting that thread cancels the
 * transfer.
 */
public interface IDownloader {

	/**
	 * Synchronous conection to server 
	 * @param url
	 */
	public DownloadResult getSync(String url) throws InterruptedException;

	/**
	 * Synchronous send to server 
	 * @param location
	 * @param msg
	 * @throws InterruptedException
	 */
	public DownloadResult postSync(String location,String msg) throws InterruptedException;

	/**
	 * Asynchronous conection to server 
	 * @param url
	 */
	public Thread get(String url,IDownloadListener listener);

	/**
	 * Asynchronous conection to server 
	 * @param location
	 * @param msg
	 * @param listener
	 */
	public Thread post(String location,String msg,IDownloadListener listener);

	/**
	 * Asynchronous download from server to a file
	 * @param url
	 * @param filePath
	 * @param listener
	 */
	public Thread getToFile(String url, String filePath, IDownloadListener listener);

	/**
	 * UrlDownloader drops all stored cookies; ApacheDownloader does nothing.
	 */
	public void reset();

}
