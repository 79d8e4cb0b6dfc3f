/*
 * Shows the terms and privacy page from the app's assets in a WebView dialog with a cancel button
 * to close it, built the same way as the contact dialog.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.solbemex.R;

public class SolretoPrivacy {

	protected Activity context;
	protected AlertDialog dialog;

	public SolretoPrivacy(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		// This dialog reuses the contact layout, so it depends on that layout keeping its
		// contact_content WebView.
		View layout = factory.inflate(R.layout.contact, null);

		WebView view = (WebView) layout.findViewById(R.id.contact_content);
		view.loadUrl("file:///android_asset/agb-privacy.html");

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);

		builder.setNegativeButton(R.string.text_cancel, null);
		dialog = builder.create();
		dialog.setTitle(R.string.text_privacy_title);
	}

	public void show() {
		dialog.show();
	}
}
