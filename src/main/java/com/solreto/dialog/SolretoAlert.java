/*
 * Builds an error dialog from the alert layout with a fixed title and a cancel button. show()
 * displays it and then fills in the message, and setOnDismiss lets a caller react once it closes.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solbemex.R;

public class SolretoAlert {

	protected Activity context;
	protected AlertDialog dialog;

	public SolretoAlert(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.alert, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);
		
		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_unsupport_title);
	}

	public void show() {
		dialog.show();
		
		// The message view is looked up only after show() because the dialog's content is not
		// installed until it is first shown.
		TextView text = (TextView) dialog.findViewById(R.id.alert_message);
		text.setText(context.getString(R.string.text_unsupport_error));		
	}
	
	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);		
	}
}
