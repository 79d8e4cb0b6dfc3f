/*
 * Offers to open a purchase site. The dialog holds a PurchaseInfo, and its positive button reads
 * the editor URL from it. If a URL is present, the button closes the dialog and launches a view
 * intent for that URL.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solbemex.R;
import com.solreto.content.PurchaseInfo;

public class SolretoPurchase {

	protected Activity context;
	protected AlertDialog dialog;
	protected PurchaseInfo info;

	public SolretoPurchase(Activity context, PurchaseInfo info) {
		this.context = context;
		this.info = info;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.purchase, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);

		builder.setPositiveButton(R.string.text_open_site, null);

		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_purchase_title);
	}

	public void show() {
		dialog.show();
		
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String url = info.getEditorUrl();
				
				// A null or empty URL makes the button do nothing, and the dialog stays open.
				if ((url != null) && (url.length() > 0)) {
					dialog.dismiss();
					openLink(info.getEditorUrl());
				}
			}
		});
	}

	/**
	 * Sends an ACTION_VIEW intent for the parsed URI, so the system chooses an app, such as a
	 * browser, to handle it.
	 */
	protected void openLink(String url) {
        Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        context.startActivity(intent);
	}
}
