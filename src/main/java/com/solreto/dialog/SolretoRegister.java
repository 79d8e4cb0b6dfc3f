/*
 * Collects registration details, posts them to the register endpoint and, on success, stores the
 * new login. The constructor builds the dialog and clears the message when the username, email or
 * password field gains focus. show() wires the buttons, resets the info flag and empties both
 * password fields. The info flag lets a caller tell, after dismissal, whether the user left
 * through the login_info2 view.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.User;
import com.solreto.net.Downloader;
import com.solreto.util.UrlHelper;

import java.util.List;

public class SolretoRegister {

	protected Activity context;
	protected AlertDialog dialog;
	
	/**
	 * Set to 0 on every show and set to 2 only when login_info2 is tapped. getInfo exposes it
	 * after the dialog closes.
	 */
	private int info;

	public SolretoRegister(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.register, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);
		
		builder.setPositiveButton(R.string.text_register, null);

		builder.setNegativeButton(R.string.text_cancel, null);

		info = 0;

		dialog = builder.create();
		dialog.setTitle(R.string.text_register_title);

		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setMessage("");
				}
			}
		};
		layout.findViewById(R.id.login_username).setOnFocusChangeListener(listener);
		layout.findViewById(R.id.login_email).setOnFocusChangeListener(listener);
		layout.findViewById(R.id.login_password).setOnFocusChangeListener(listener);
	}

	private void setMessage(String message) {
		TextView msg = (TextView) dialog.findViewById(R.id.login_message);
		msg.setText(message);	
	}

	public void show() {
		dialog.show();
		
		// The buttons exist only after show(). Overriding their handlers stops the auto-dismiss,
		// so an incomplete form or a server error keeps the dialog open.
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
		
		// Tapping this view records 2 before dismissing. A dismiss listener reading getInfo can
		// then tell this exit from a cancel or a registration, both of which leave the flag at 0.
		dialog.findViewById(R.id.login_info2).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				info = 2;
				dialog.dismiss();
			}
		});
		info = 0;

		// Both password fields are emptied on every show, while the other fields keep their
		// earlier text.
		EditText text = (EditText) dialog.findViewById(R.id.login_password);
		text.setText("");
		
		text = (EditText) dialog.findViewById(R.id.login_retype);
		text.setText("");
	}
	
	public int getInfo() {
		return info;
	}

	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);		
	}

	private void onAccept() {
		
		EditText txtLogin = (EditText) dialog.findViewById(R.id.login_username);
		final String login = txtLogin.getText().toString();

		EditText txtEmail = (EditText) dialog.findViewById(R.id.login_email);
		final String email = txtEmail.getText().toString();
		
		EditText txtPass = (EditText) dialog.findViewById(R.id.login_password);
		final String password = txtPass.getText().toString();
		
		EditText txtRetype = (EditText) dialog.findViewById(R.id.login_retype);
		final String retype = txtRetype.getText().toString();
		
		EditText txtFirstname = (EditText) dialog.findViewById(R.id.login_firstname);
		final String firstName = txtFirstname.getText().toString();
		
		EditText txtLastname = (EditText) dialog.findViewById(R.id.login_lastname);
		final String lastName = txtLastname.getText().toString();
		
		CheckBox check = (CheckBox) dialog.findViewById(R.id.login_agree);
		// Whenever a request is actually sent this is "true", because an unchecked box returns
		// early below.
		final String termsAccepted = (check.isChecked()) ? "true" : "false";

		// Username, password and email must be non-empty and the terms box checked. Otherwise
		// nothing is sent and no message appears. The retype field is not compared here; it goes
		// to the server as password_confirmation.
		if ((login.length() <= 0) || (password.length() <= 0) || 
			(email.length() <= 0) || (!check.isChecked())) {
			return;
		}

		txtPass.clearFocus();
		
		String url = SolretoApp.getUrl(R.string.url_register);

		String params = String.format("login=%s&password=%s&email=%s&" + 
			"password_confirmation=%s&first_name=%s&last_name=%s&terms_of_use_accepted=%s", 
			UrlHelper.encode(login), UrlHelper.encode(password), UrlHelper.encode(email), UrlHelper.encode(retype), 
			UrlHelper.encode(firstName), UrlHelper.encode(lastName), termsAccepted);

		Downloader.getInstance().post(url, params, 
			new SolretoListener(context) {

			public void onSuccess(byte[] data) {
				// A non-null error list in the response takes priority: its first entry is shown
				// as the message on the UI thread.
				final List<String> errors = ContentFactory.getErrors(new String(data));

				if (errors != null) {
					SolretoRegister.this.context.runOnUiThread(new Runnable() {
						public void run() {
							setMessage(errors.get(0));
						}
					});
					
				} else {
					final User user = ContentFactory.getUser(new String(data));
					
					// Success needs a returned user whose login matches the typed one, ignoring
					// case. Only that login is stored, with a null password.
					if ((user != null) && (login.equalsIgnoreCase(user.getLogin()))) {
						AccountStore.setLogin(user.getLogin(), null);
						
						SolretoRegister.this.context.runOnUiThread(new Runnable() {
							public void run() {
								SolretoRegister.this.dialog.dismiss();
								
								// The fields are cleared after success so the next show starts
								// empty, since show() itself clears only the passwords.
								txtLogin.setText("");
								txtEmail.setText("");
								txtPass.setText("");
								txtRetype.setText("");
								txtFirstname.setText("");
								txtLastname.setText("");
								check.setChecked(false);
							}
						});
					}
				}
			}
		});
	}

	private void onCancel() {
		// Cancel clears only the password field before closing. The retype field is cleared by the
		// next show().
		EditText text = (EditText) dialog.findViewById(R.id.login_password);
		text.setText("");
		
		dialog.dismiss();
	}
}
