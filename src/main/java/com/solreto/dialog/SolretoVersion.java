/*
 * Shows a dialog whose message is formatted with a name, with upgrade and cancel buttons and a
 * checkbox. setName must run before show(), which builds the message text. isAlertDismiss reports
 * the checkbox state once the dialog has been shown. Both buttons only close the dialog.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solbemex.R;

public class SolretoVersion {

	protected Activity context;
	protected AlertDialog dialog;
	
	/**
	 * Defaults to an empty string, so the message can still be formatted if setName is never
	 * called.
	 */
	private String name = "";

	public SolretoVersion(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.version, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);
		
		builder.setPositiveButton(R.string.text_upgrade, null);

		builder.setNegativeButton(R.string.text_cancel, null);
		
		dialog = builder.create();
		dialog.setTitle(R.string.text_version_title);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void show() {
		dialog.show();

		TextView text = (TextView) dialog.findViewById(R.id.version_message);
		// The text_version_alert string is used as a format pattern with the name as its argument.
		text.setText(String.format(context.getString(R.string.text_version_alert), name));

		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onAccept();
			}
		});

		button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);		
	}

	/**
	 * Looks up the checkbox in the dialog's views, so call this only after show() has installed
	 * the layout.
	 */
	public boolean isAlertDismiss() {
		CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.version_dismiss);
		return checkbox.isChecked();
	}

	public void onAccept() {
		dialog.dismiss();
	}

	public void onCancel() {
		dialog.dismiss();
	}
}
