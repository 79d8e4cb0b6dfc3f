/*
 * Fetches URLs with HttpURLConnection, either blocking in getSync and postSync or on a new thread
 * per request that reports to an IDownloadListener. The GET methods delegate to their POST
 * counterparts with null params, which skips the request body. Each request opens its own
 * connection and disconnects it when done, with no lock between requests. Cookies from responses
 * go into one CookieManager that is installed as the JVM-wide default handler, so they are sent on
 * later requests until reset clears them.
 */
package com.solreto.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlDownloader implements IDownloader {

	private CookieManager cookieManager;

	/**
	 * Setting the default handler affects every HttpURLConnection in the process, and constructing
	 * another instance replaces this store as the active one.
	 */
	UrlDownloader() {
		cookieManager=new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}

	@Override
	public void reset() {
		// After this, the next request goes out without any stored cookies.
		cookieManager.getCookieStore().removeAll();
	}

	static void throwError() throws IOException {
		throw new IOException();
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#getSync(java.lang.String)
	 */
	@Override
	public DownloadResult getSync(String location) throws InterruptedException {
		// Null params makes postSync send a plain GET.
		return postSync(location,null);
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#postSync(java.lang.String, java.lang.String)
	 */
	@Override
	public DownloadResult postSync(String location,String params) throws InterruptedException {
		HttpURLConnection conn = null;
		DownloadResult result;
		try {
			URL url = new URL(location);
			conn = (HttpURLConnection) url.openConnection();
			// Only null params skips the POST, so an empty string still sends a POST with an empty
			// body.
			if (params!=null) {
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				conn.setDoOutput(true);
				// params is written as-is in the platform default charset, so it must already be
				// form-encoded, for example a=1&b=x%20y.
				OutputStreamWriter outstream = new OutputStreamWriter(conn.getOutputStream()); 
				outstream.write(params);
				// The body has to be closed before getInputStream reads the reply.
				outstream.close();
			}
			InputStream instream = new BufferedInputStream(conn.getInputStream(),8*1024);
			// getInputStream already throws for error statuses such as 404; this check also turns
			// any other non-200 code into ERROR.
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK)
				throwError();
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			byte[] buf=new byte[512];
			for(;;) {
				int len=instream.read(buf,0,buf.length);
				if (len==-1) break;
				// sleep(0) throws if the thread has been interrupted; postSync passes that to its
				// caller after the finally block disconnects.
				Thread.sleep(0);
				bos.write(buf,0,len);
			}


			result=new DownloadResult(DownloadStatus.DOWNLOADED,bos.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
			result=new DownloadResult(DownloadStatus.ERROR);
		} finally {
			// Releases the connection on success, error and interruption alike.
			if (conn!=null) 
				conn.disconnect();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#get(java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread get(String location, IDownloadListener listener) {
		return post(location,null,listener);
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#post(java.lang.String, java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread post(String location,String msg,IDownloadListener listener) {
		// Interrupting the returned Thread makes the runner report onCancel.
		Thread thread=new Thread(new AsyncSender(location,msg,listener));
		thread.start();
		return thread;
	}

	/* (non-Javadoc)
	 * @see com.solreto.net.IDownloader#getToFile(java.lang.String, java.lang.String, com.solreto.net.IDownloadListener)
	 */
	@Override
	public Thread getToFile(String url,String filePath,IDownloadListener listener) {
		Thread thread=new Thread(new AsyncDownloader(url,listener,filePath));
		thread.start();
		return thread;
	}

	class AsyncDownloader implements Runnable {
		private IDownloadListener listener;
		private String location;
		private String filePath;

		protected AsyncDownloader(String location,IDownloadListener listener,String filePath) {
			this.listener=listener;
			this.location=location;
			this.filePath=filePath;
		}

		@Override
		public void run() { 
			int len=-1;
			long off=0;

			listener.onStart();
			HttpURLConnection conn = null;
			FileOutputStream fos = null;
			try {
				// The file is opened before connecting, so filePath is created or emptied even
				// when the request fails.
				fos=new FileOutputStream(filePath);
				URL url = new URL(location);
				conn = (HttpURLConnection) url.openConnection();
				InputStream instream = new BufferedInputStream(conn.getInputStream(),24*1024);
				if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK)
					throwError();

				// Gives -1 when the header is absent or not a number, and onProgress then receives
				// -1 as the total.
				len=conn.getHeaderFieldInt("Content-Length",-1);
				byte[] buf=new byte[4096];
				for(;;) {
					int n=instream.read(buf,0,buf.length);
					if (n==-1) break;
					Thread.sleep(0);
					off+=n;
					fos.write(buf,0,n);
					listener.onProgress(off,len);
				}

				// Closing before onSuccess means the file is complete when the listener is told;
				// the close in finally then does nothing.
				fos.close();
				listener.onSuccess(null);
			} catch (IOException e) {
				e.printStackTrace();
				listener.onFailure(DownloadStatus.ERROR);
			} catch (InterruptedException e) {
				listener.onCancel();
			} finally {
				if (conn!=null) 
					conn.disconnect();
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



	/**
	 * Runs a GET, or a form POST when params is non-null, and collects the body in memory for
	 * onSuccess.
	 */
	class AsyncSender implements Runnable {
		private IDownloadListener listener;
		private String location;
		private String params;

		protected AsyncSender(String location, String params, IDownloadListener listener) {
			this.listener=listener;
			this.location=location;
			this.params=params;
		}

		@Override
		public void run() {
			int len=-1;

			listener.onStart();
			HttpURLConnection conn = null;
			try {
				URL url = new URL(location);
				conn = (HttpURLConnection) url.openConnection();
				if (params!=null) {
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					conn.setDoOutput(true);
					OutputStreamWriter outstream = new OutputStreamWriter(conn.getOutputStream()); 
					outstream.write(params);
					outstream.close();
				}
				InputStream instream = new BufferedInputStream(conn.getInputStream(),8*1024);
				if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK)
					throwError();
				len=conn.getHeaderFieldInt("Content-Length",-1);

				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				byte[] buf=new byte[512];
				for(;;) {
					int n=instream.read(buf,0,buf.length);
					if (n==-1) break;
					Thread.sleep(0);
					bos.write(buf,0,n);
					// loaded grows by each read's count, which is at most 512 per call.
					listener.onProgress(bos.size(),len);
				}

				listener.onSuccess(bos.toByteArray());
			} catch (IOException e) {
				e.printStackTrace();
				// Connection failures and non-200 replies both arrive here as ERROR.
				listener.onFailure(DownloadStatus.ERROR);
			} catch (InterruptedException e) {
				listener.onCancel();
			} finally {
				if (conn!=null) 
					conn.disconnect();
			}
			listener.onFinish();
		}

	}
}
