/*
 * Lets the user enter a code and submit it to the purchase endpoint. The constructor builds the
 * dialog and makes any key press in the code field clear the message line. show() must then run to
 * wire the buttons. Accept posts the code and, from the response, either shows an error or closes
 * the dialog.
 */
package com.solreto.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solbemex.SolretoApp;
import com.solbemex.R;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.net.Downloader;
import com.solreto.util.UrlHelper;

public class SolretoCode {

	protected Activity context;
	protected AlertDialog dialog;

	public SolretoCode(Activity context) {
		this.context = context;

		LayoutInflater factory = LayoutInflater.from(this.context);
		View layout = factory.inflate(R.layout.code, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(layout);

		builder.setPositiveButton(R.string.text_accept, null);

		builder.setNegativeButton(R.string.text_cancel, null);

		dialog = builder.create();
		dialog.setTitle(R.string.text_code_title);

		// Any key event clears the old error line, and returning false lets the field still handle
		// the key as usual.
		EditText code = (EditText) layout.findViewById(R.id.login_code);
		code.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent key) {
				setMessage("");
				return false;
			}
        });
	}

	private void setMessage(String message) {
		TextView msg = (TextView) dialog.findViewById(R.id.login_message);
		msg.setText(message);	
	}

	public void show() {
		dialog.show();
		
		// The buttons exist only after show(). Replacing their click listeners here stops the
		// default auto-dismiss, so a rejected code keeps the dialog open for another try.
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

	private void onAccept() {
		EditText txtCode = (EditText) dialog.findViewById(R.id.login_code);
		String code = txtCode.getText().toString();

		// An empty code does nothing: no request is sent and no message is shown.
		if (code.length() > 0) {
			String url = SolretoApp.getUrl(R.string.url_purchase);
			String params = String.format("code=%s", UrlHelper.encode(code));
			
			Downloader.getInstance().post(url, params, 
				new SolretoListener(context) {

				public void onSuccess(byte[] data) {
					// The response text is parsed into a yes or no. No runs the purchase error
					// message on the UI thread inside the dialog; yes closes the dialog.
					boolean success = ContentFactory.getPurchase(new String(data));

					if (!success) {
						SolretoCode.this.context.runOnUiThread(new Runnable() {
							public void run() {
								setMessage(SolretoCode.this.context.getString(R.string.text_purchase_error));
							}
						});
						
					} else {
						SolretoCode.this.dialog.dismiss();
					}
				}
			});
		}
	
	}

	private void onCancel() {
		dialog.dismiss();
	}
}
