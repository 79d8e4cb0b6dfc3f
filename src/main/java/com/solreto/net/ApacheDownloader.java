/*
 * Fetches URLs over HTTP with an Apache HttpClient, either blocking in getSync or on a new thread
 * per request that reports to an IDownloadListener. Every request path shares one client and locks
 * on it, so requests run one at a time. The background runners call onStart, then onProgress per
 * chunk, then one of onSuccess, onFailure or onCancel, and then onFinish. Interrupting a returned
 * Thread cancels the transfer between chunks.
 */
package com.solreto.net;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApacheDownloader implements IDownloader {
	/**
	 * Used in the constructor for both the connect timeout and the socket-read timeout, in
	 * milliseconds, so a change only affects instances built afterwards.
	 */
	public static int TIME_OUT = 3000;
	/**
	 * Shared by getSync and both runners, each of which locks it for the whole exchange.
	 */
	private DefaultHttpClient client;

	ApacheDownloader() {
		HttpParams defaultParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(defaultParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(defaultParams, TIME_OUT);
		client = new DefaultHttpClient(defaultParams);
	}

	@Override
	public void reset() {
	}

	/**
	 * Sends a non-200 status down the same IOException path as network failures, so both end as
	 * ERROR.
	 */
	static void throwError() throws IOException {
		throw new IOException();
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#getSync(java.lang.String)
	 */
	@Override
	public DownloadResult getSync(String url) throws InterruptedException {
		DownloadResult result;
		HttpGet request = new HttpGet(url);
		try {
			synchronized (client) {
				HttpResponse response = client.execute(request);
				InputStream instream = response.getEntity().getContent();
				// The body stream is already open here, but a non-200 reply is rejected before any
				// of it is read.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throwError();
				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				byte[] buf=new byte[512];
				for(;;) {
					int len=instream.read(buf,0,buf.length);
					if (len==-1) break;
					// sleep(0) throws InterruptedException if this thread has been interrupted, so
					// each 512-byte chunk is a cancel point; here the exception propagates to the
					// caller.
					Thread.sleep(0);
					bos.write(buf,0,len);
				}
				result=new DownloadResult(DownloadStatus.DOWNLOADED,bos.toByteArray());
			}
		} catch (IOException e) {
			e.printStackTrace();
			result=new DownloadResult(DownloadStatus.ERROR);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#postSync(java.lang.String, java.lang.String)
	 */
	@Override
	public DownloadResult postSync(String location, String msg) throws InterruptedException {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#get(java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread get(String url, IDownloadListener listener) {
		// The runner starts at once; interrupting the returned Thread makes it report onCancel.
		Thread thread=new Thread(new AsyncSender(client,listener,url));
		thread.start();
		return thread;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#post(java.lang.String, java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread post(String location, String msg, IDownloadListener listener) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#getToFile(java.lang.String, java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread getToFile(String url, String filePath, IDownloadListener listener) {
		Thread thread=new Thread(new AsyncDownloader(client,listener,url,filePath));
		thread.start();
		return thread;
	}

	/**
	 * Streams a GET body into a file in 4096-byte chunks, reporting the running total.
	 */
	class AsyncDownloader implements Runnable {
		private HttpClient client;
		private IDownloadListener listener;
		private String url;
		private String filePath;

		protected AsyncDownloader(HttpClient client,IDownloadListener listener,String url,String filePath) {
			this.client=client;
			this.listener=listener;
			this.url=url;
			this.filePath=filePath;
		}

		@Override
		public void run() { 
			int len=-1;
			long off=0;

			listener.onStart();
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android;)");
			FileOutputStream fos = null;
			try {
				// The file is opened before the request, so filePath is created or truncated even
				// if the download then fails.
				fos=new FileOutputStream(filePath);
				synchronized (client) {
					HttpResponse response = client.execute(request);
					InputStream instream = response.getEntity().getContent();
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throwError();

					Header header=response.getFirstHeader("Content-Length");
					// len stays -1 when there is no Content-Length, and listeners then receive -1
					// as the total.
					if (header!=null)
						len=Integer.parseInt(header.getValue());

					byte[] buf=new byte[4096];
					for(;;) {
						int n=instream.read(buf,0,buf.length);
						if (n==-1) break;
						Thread.sleep(0);
						off+=n;
						fos.write(buf,0,n);
						listener.onProgress(off,len);
					}

				}
				// Closing before onSuccess means the file is complete when the listener is told;
				// the close in finally then does nothing.
				fos.close();
				listener.onSuccess(null);
			} catch (IOException e) {
				e.printStackTrace();
				listener.onFailure(DownloadStatus.ERROR);
			} catch (InterruptedException e) {
				// An interrupt between chunks ends up here and leaves a partial file behind.
				listener.onCancel();
			} finally {
				// Closes the file on the error and cancel paths too.
				if (fos!=null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			listener.onFinish();
		}

	}



	class AsyncSender implements Runnable {
		private HttpClient client;
		private IDownloadListener listener;
		private String url;

		protected AsyncSender(HttpClient client,IDownloadListener listener,String url) {
			this.client=client;
			this.listener=listener;
			this.url=url;
		}

		@Override
		public void run() {
			int len=-1;

			listener.onStart();
			HttpGet request = new HttpGet(url);
			request.setHeader("Accept-Encoding", "gzip");
			try {
				ByteArrayOutputStream bos;
				synchronized (client) {
					HttpResponse response = client.execute(request);
					InputStream instream = response.getEntity().getContent();
					Header header=response.getFirstHeader("Content-Encoding");
					if (header!=null && header.getValue().equalsIgnoreCase("gzip"))
						instream=new GZIPInputStream(instream);
					int status=response.getStatusLine().getStatusCode();
					if (status!= HttpStatus.SC_OK)
						throwError();
					header=response.getFirstHeader("Content-Length");
					if (header!=null)
						len=Integer.parseInt(header.getValue());
					bos=new ByteArrayOutputStream();
					byte[] buf=new byte[512];
					for(;;) {
						int n=instream.read(buf,0,buf.length);
						if (n==-1) break;
						Thread.sleep(0);
						bos.write(buf,0,n);
						// bos.size() counts decompressed bytes while Content-Length gives the
						// encoded size, so with gzip the loaded count can exceed the total.
						listener.onProgress(bos.size(),len);
					}
				}
				// This is called after the lock is released, so a slow listener does not hold up
				// other requests.
				listener.onSuccess(bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
				listener.onFailure(DownloadStatus.ERROR);
			} catch (InterruptedException e) {
				listener.onCancel();
			}
			listener.onFinish();
		}

	}
}
