/*
 * Base activity with toast helpers; makeToast posts through runOnUiThread so any thread may call
 * it, and the id form resolves the string first.
 */
package com.solreto.base;

import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class SolretoActivity extends SherlockActivity {


	protected void makeToast(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SolretoActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected void makeToast(int msgId) {
		makeToast(getString(msgId));
	}

}
