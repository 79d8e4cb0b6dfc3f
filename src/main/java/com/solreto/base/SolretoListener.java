/*
 * Bridges download callbacks to the UI: onStart opens a SolretoProgress dialog on the UI thread,
 * onProgress feeds it a percentage, onFinish dismisses it and onFailure shows an error toast.
 * Cancelling the dialog interrupts the thread that called onStart.
 */
package com.solreto.base;

import android.app.Activity;
import android.widget.Toast;

import com.solbemex.R;
import com.solreto.net.IDownloadListener;

public class SolretoListener extends IDownloadListener {

	private Activity mContext;

	private boolean mSimple;

	private SolretoProgress mProgress;

	private Thread mThread;
	private String magName;
	private String pubName;
	public SolretoListener(Activity context) {
		this(context, true);
	}

	public SolretoListener(Activity context,boolean simple, String mag, String pub) {
		mContext = context;
		mSimple = simple;
		magName = mag;
		pubName = pub;
	}

	
	public SolretoListener(Activity context, boolean simple) {
		mContext = context;
		mSimple = simple;
	}

	@Override
	public void onStart() {
		// Kept so the cancel callback, which runs on the UI thread, interrupts the thread that
		// called onStart and not the UI thread.
		mThread = Thread.currentThread();
		Runnable callback = new Runnable() {

			@Override
			public void run() {
				mThread.interrupt();
			}
		};

		if (mSimple){
			mProgress = new SolretoProgress(mContext, callback);			
		}else{
			// mSimple is false in this branch, so this picks MODE_NORMAL, the dialog with both
			// names and a percent label.
			mProgress = new SolretoProgress(mContext, callback, mSimple ? SolretoProgress.MODE_SIMPLE : SolretoProgress.MODE_NORMAL, magName,pubName);
		}
		mContext.runOnUiThread(mProgress);
	}

	@Override
	public void onProgress(long send, long total) {
		// A total of -1 or below means the length is unknown, and 0 gives no percentage either, so
		// none is shown.
		if (total > 0) {
			// Long arithmetic before the cast: 512 of 2048 bytes gives 51200 / 2048 = 25.
			mProgress.setProgress((int) (100 * send / total));
		}
	}

	@Override
	public void onFinish() {
		mProgress.dismiss();
	}

	@Override
	public void onFailure(int status) {
		final String msg = mContext.getString(R.string.text_download_error);
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();				
			}
		});
	}

}
