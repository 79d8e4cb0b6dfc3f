/*
 * Shows the subscription code information page in a WebView dialog. A localized asset file is
 * chosen from the device's default language once, when the dialog is built.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.solbemex.R;

import java.util.Locale;

public class SolretoSpc {

	protected Activity context;
	protected AlertDialog dialog;

	public SolretoSpc(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.contact, null);

		WebView view = (WebView) layout.findViewById(R.id.contact_content);

		Locale loc = Locale.getDefault();
		// A German default locale loads subscriptioncode-information-de.html and an Italian one
		// loads the -it file. Any other language keeps the empty suffix and loads
		// subscriptioncode-information.html.
		String suffix = "";
		if (loc.getLanguage().equals(Locale.GERMAN.getLanguage())) {
			suffix = "-de";
		}
		if (loc.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
			suffix = "-it";
		}
		
		String url = String.format("file:///android_asset/subscriptioncode-information%s.html", suffix);
		view.loadUrl(url);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);
		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_subscription_title);
	}

	public void show() {
		dialog.show();
	}
}
