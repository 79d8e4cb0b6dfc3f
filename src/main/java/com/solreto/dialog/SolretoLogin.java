/*
 * Collects a login and password, posts them to the login endpoint and keeps the result in the
 * account store. The constructor builds the dialog, makes focusing either field clear the message
 * line and records a screen view. show() displays the dialog, wires the buttons and prefills the
 * fields from the stored account. On accept, the stored credentials are cleared before the request
 * and set again only when the server returns a user with the same login.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.google.analytics.tracking.android.EasyTracker;

public class SolretoLogin {

	protected Activity context;
	protected AlertDialog dialog;
	
	private EditText mLogin;
	private EditText mPassword;

	public SolretoLogin(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.login, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);

		builder.setPositiveButton(R.string.text_accept, null);

		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_login_title);

		// One shared listener clears the error line whenever either field gains focus, so a stale
		// error disappears as soon as the user starts editing.
		View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					setMessage("");
				}
			}
		};
		mLogin = (EditText) layout.findViewById(R.id.login_username);
		mPassword = (EditText) layout.findViewById(R.id.login_password);

		mLogin.setOnFocusChangeListener(listener);
		mPassword.setOnFocusChangeListener(listener);
		
		// Records a "Login" screen view with the analytics tracker each time one of these dialogs
		// is constructed.
		EasyTracker.getTracker().sendView("Login");
	}

	private void setMessage(String message) {
		TextView msg = (TextView) dialog.findViewById(R.id.login_message);
		msg.setText(message);	
	}

	public void show() {
		dialog.show();
		
		// The buttons exist only after show(). Overriding their click handlers keeps the dialog
		// open when the input is incomplete or the login fails.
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

		// The fields are prefilled on every show. After a failed attempt the store holds no
		// credentials, because onAccept cleared them before posting.
		mLogin.setText(AccountStore.getLogin());
		mPassword.setText(AccountStore.getPassword());

		setMessage("");
	}

	public void setOnDismiss(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);		
	}

	private void onAccept() {
		final String login = mLogin.getText().toString();
		final String password = mPassword.getText().toString();

		// Both fields must be non-empty. Otherwise nothing is sent and no message appears.
		if ((login.length() > 0) && (password.length() > 0)) {
			mPassword.clearFocus();

			// The stored credentials are dropped before the request, so a failed or rejected login
			// leaves no stored login behind.
			AccountStore.setLogin(null, null);

			String url = SolretoApp.getUrl(R.string.url_login);
			String params = String.format("login=%s&password=%s", UrlHelper.encode(login), UrlHelper.encode(password));

			Downloader.getInstance().post(url, params, 
				new SolretoListener(context) {

				public void onSuccess(byte[] data) {
					final User user = ContentFactory.getUser(new String(data));

					// The login check ignores case: typing "Anna" succeeds if the server returns
					// "anna". A null user or a different login shows the error text on the UI
					// thread instead.
					if ((user == null) || (!login.equalsIgnoreCase(user.getLogin()))) {
						SolretoLogin.this.context.runOnUiThread(new Runnable() {
							public void run() {
								setMessage(SolretoLogin.this.context.getString(R.string.text_login_error));
							}
						});
					} else {						
						AccountStore.setLogin(login, password);
						AccountStore.setUser(user);
						
						SolretoLogin.this.context.runOnUiThread(new Runnable() {
							public void run() {
								SolretoLogin.this.dialog.dismiss();
							}
						});						
					}
				}
			});
		}
	}

	private void onCancel() {
		dialog.dismiss();
	}
}
