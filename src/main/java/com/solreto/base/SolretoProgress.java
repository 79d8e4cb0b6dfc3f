/*
 * Builds and shows a download progress dialog when posted to the UI thread as a Runnable, and lets
 * another thread dismiss it or update its percentage. Simple mode shows only a connecting title,
 * while normal mode shows a description with the magazine and publication names, a percent label
 * and a cancel button. Any cancel of the dialog runs the callback given at construction, if there
 * is one.
 */
package com.solreto.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solbemex.R;

public class SolretoProgress implements Runnable {

	public static int MODE_SIMPLE = 1;

	public static int MODE_NORMAL = 2;

	private AlertDialog dialog;

	private int mode;

	private Activity context;

	private boolean finish = false;

	private Runnable cancelCallback;

	private TextView descriptionView = null;
	
	/**
	 * Percent label, found only in normal mode, so it stays null in simple mode.
	 */
	TextView mStatus = null;
	
	private String magazinename = "";
	
	private String pubname = "";
	
	public SolretoProgress(Activity context) {
		this(context, null);
	}

	public SolretoProgress(Activity context, Runnable cancelCallback) {
		this(context, cancelCallback, MODE_SIMPLE, null,null);
	}

	public SolretoProgress(Activity context, Runnable cancelCallback, int mode, String magazineName, String publicationName) {
		this.context = context;
		this.cancelCallback = cancelCallback;
		this.mode = mode;
		this.magazinename = magazineName;
		this.pubname = publicationName;
	}

	/**
	 * Synchronized with dismiss, so a dismiss from the download thread comes either before the
	 * dialog is built, and it is never shown, or after it is shown, and it is dismissed.
	 */
	@Override
	public synchronized void run() {
		LayoutInflater inflater = LayoutInflater.from(context);

		if (mode == MODE_NORMAL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.text_loading);

			View layout = inflater.inflate(R.layout.progress_normal, null);
			descriptionView = (TextView)layout.findViewById(R.id.titletextView1);			
			// Each name is wrapped in double quotes before being passed as the format's two
			// arguments, so a null name shows as null in quotes.
			descriptionView.setText(String.format(context.getString(R.string.text_download_popup),"\""+magazinename+"\"", "\""+pubname+"\""));
			mStatus = (TextView)layout.findViewById(R.id.dwn_percent);

			builder.setView(layout);

			builder.setNegativeButton(context.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// cancel() rather than dismiss(), so the button goes through the same
					// OnCancelListener as any other cancel and the callback runs.
					dialog.cancel();
				}
			});
			dialog = builder.create();
		} else {
			View layout = inflater.inflate(R.layout.progress_simple, null);

			((TextView) layout.findViewById(R.id.progress_title)).setText(R.string.text_connecting);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCustomTitle(layout);
			dialog = builder.create();
		}

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelCallback != null) {
					cancelCallback.run();
				}
			}
		});

		if (!finish) {
			dialog.show();
		}
	}

	public synchronized void dismiss() {
		finish = true;
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public void setProgress(final int value) {		
		// mStatus is set only in normal mode, so this check keeps simple mode from touching it.
		if (mode == MODE_NORMAL) {			
			context.runOnUiThread(new Runnable() {
				public void run() {
					mStatus.setText(value+"%");					
				}				
			});
		}
	}

}
