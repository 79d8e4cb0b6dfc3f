/*
 * Wraps a native PDF renderer from the epdf library. The constructor opens a file and gets its
 * page count. gotoPage clamps the index, switches the native page and caches its size, and
 * drawPage renders into a Bitmap. Every native call is synchronized on the instance, and release,
 * also run from finalize, frees native memory at most once.
 */
package com.solreto.pdf;

import android.graphics.Bitmap;

import java.io.IOException;

public class EPDFCore {

	static {
		System.loadLibrary("epdf");
	}

	public int numPages;
	public int pageNum;
	public float pageWidth;
	public float pageHeight;
	
	private int pdf_ptr = -1;

	public EPDFCore(String filename) throws IOException
	{
		numPages = openFile(filename);
		if (numPages <= 0) throw new IOException("Failed to open " + filename);
		this.pageNum = 0;
	}
	
	public void gotoPage(int pageNum)
	{
		// Clamps out-of-range requests: with 10 pages, 12 becomes 9 and -3 becomes 0.
		if (pageNum > this.numPages-1) pageNum = this.numPages-1;
		else if (pageNum < 0) pageNum = 0;
		
		this.gotoPageInternal(pageNum);
		this.pageNum = pageNum;
		this.pageWidth = this.getPageWidth();
		this.pageHeight= this.getPageHeight();
	}
	
	public synchronized native void drawPage(Bitmap bitmap, int ctx, int cty, int ctw, int cth, int ptx, int pty);
	
	private synchronized native int openFile(String filename);
	private synchronized native void gotoPageInternal(int pageNum);
	private synchronized native float getPageWidth();
	private synchronized native float getPageHeight();
	private synchronized native void freeMemory();
	
	public synchronized void release()
	{
		if (pdf_ptr != -1)
		{
			this.freeMemory();
			pdf_ptr = -1;
		}
	}
	
	@Override
	public void finalize() throws Throwable {
		this.release();
		super.finalize();
	}
}
