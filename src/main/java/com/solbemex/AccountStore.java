/*
 * Signs a user in against a server endpoint and keeps the outcome in a process-wide static user
 * plus stored credentials. login(String, String) posts a form-encoded body and parses the reply
 * into a User. Only when that user's login matches the one sent, ignoring case, does it set the
 * current user and store the credentials. login() replays the stored credentials, and clearLogin
 * undoes the in-memory user, the stored credentials and the shared downloader state together.
 */
package com.solbemex;

import com.solreto.content.ContentFactory;
import com.solreto.content.User;
import com.solreto.net.DownloadResult;
import com.solreto.net.DownloadStatus;
import com.solreto.net.Downloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccountStore {
	private static User mCurrentUser = null;
	private static String KEY_LOGIN = "LOGIN";
	private static String KEY_PASSWORD = "PASSWORD";

	public static User getUser() {
		return mCurrentUser;
	}
	
	public static void setUser(User user) {
		mCurrentUser = user;
	}

	public static boolean login(String login, String password) {
		String requestBody;

		String url = SolretoApp.getUrl(R.string.url_login);
		// Each value is URL-encoded so that characters such as & or = inside a password cannot
		// split the form fields; for example "a&b" is sent as "a%26b".
		requestBody = String.format("login=%s&password=%s", encodeParam(login), encodeParam(password));
		DownloadResult result;
		try {
			result = Downloader.getInstance().postSync(url, requestBody);
			if (result.getStatus() == DownloadStatus.DOWNLOADED) {
				User user = ContentFactory.getUser(new String(result.getData()));
				// A reply that parses but names a different account counts as a failure, so
				// neither the user nor the credentials are stored.
				if (user != null && login.equalsIgnoreCase(user.getLogin())) {
					setUser(user);
					setLogin(login, password);
					return true;
				}
			}
		} catch (InterruptedException e) {
			// An interrupted request is logged and falls through to return false, the same as a
			// failed download.
			e.printStackTrace();
		}
		return false;
	}

	private static String encodeParam(String value) {
		try {
			// String.valueOf turns a null argument into the text "null" before encoding, so
			// login() still sends a request when nothing was ever stored.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean login() {
		// Credentials come from the settings and are null for both fields if setLogin was never
		// called or clearLogin ran.
		return login(getLogin(), getPassword());
	}
	
	public static boolean isLoggedIn() {
		// Only the in-memory user counts; stored credentials alone do not make this true until
		// login() succeeds in the current process.
		return mCurrentUser != null;
	}
	
	public static String getLogin() {
		return SolretoApp.getSetting(KEY_LOGIN);
	}

	public static String getPassword() {
		return SolretoApp.getSetting(KEY_PASSWORD);
	}
	
	public static void setLogin(String login, String password) {
		SolretoApp.setSetting(KEY_LOGIN, login);
		SolretoApp.setSetting(KEY_PASSWORD, password);
	}
	
	public static void clearLogin() {
		SolretoApp.setSetting(KEY_LOGIN, null);
		SolretoApp.setSetting(KEY_PASSWORD, null);
		mCurrentUser = null;
		Downloader.getInstance().reset();
	}
}
