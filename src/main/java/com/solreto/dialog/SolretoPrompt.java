/*
 * Only the login dialog receives the listener stored by setOnDismiss. The positive button closes
 * this prompt, builds a fresh login dialog, attaches the listener and shows it. The negative
 * button keeps the builder's default and just closes the prompt.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solbemex.R;

/**
 * Asks the user to log in; the positive button swaps this dialog for an SolretoLogin.
 */
public class SolretoPrompt {

	protected Activity context;
	protected AlertDialog dialog;
	
	/**
	 * This listener is kept for the login dialog and is never set on this dialog, so closing the
	 * prompt itself does not call it.
	 */
	private DialogInterface.OnDismissListener listener;

	public SolretoPrompt(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.prompt, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);
		
		builder.setPositiveButton(R.string.text_login, null);

		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_prompt_title);
	}

	public void show() {
		dialog.show();
		
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
				
				SolretoLogin login = new SolretoLogin(context);
				login.setOnDismiss(listener);
				login.show();
			}
		});
	}
	
	/**
	 * Must be called before the positive button is pressed, because the listener is read at that
	 * moment.
	 */
	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		this.listener = listener;
	}
}
