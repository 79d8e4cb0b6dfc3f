/*
 * Exercises the app's dialogs and AccountStore under Robolectric against the server object from
 * ServerTestBase: the main overflow menu, the contact, privacy and subscription pages,
 * registration, purchase codes and the unsupported alert. Helpers read the asset page a dialog's
 * WebView loaded, set and read text fields, press buttons with the main looper idled, and ask the
 * verify URL whether a magazine is allowed. Server answers to the forms arrive later, so their
 * effects are awaited with waitFor rather than asserted right after a press.
 */
package com.solreto.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.solbemex.AccountStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solbemex.SolretoApp;
import com.solbemex.StoresAndAdapterTest;
import com.solbemex.activity.MainActivity;
import com.solbemex.activity.SettingActivity;
import com.solreto.content.ContentFactory;

import java.io.InputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends ServerTestBase {

	private static String page(Dialog dialog) throws Exception {
		String url = shadowOf((WebView) dialog.findViewById(R.id.contact_content)).getLastLoadedUrl();
		String prefix = "file:///android_asset/";
		assertTrue(url, url.startsWith(prefix));
		try (InputStream in = dialog.getContext().getAssets().open(url.substring(prefix.length()))) {
			assertTrue(in.read() >= 0); // the page is bundled
		}
		return url.substring(prefix.length());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void setText(Dialog dialog, int id, String value) {
		((TextView) dialog.findViewById(id)).setText(value);
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills the id into the verify URL template and parses the reply's purchase info. The answer
	 * follows the current login, as the AccountStore test shows after clearLogin.
	 */
	private static boolean verifyAllowed(int magazineId) throws Exception {
		String url = String.format(SolretoApp.getUrl(R.string.url_magazine_verify), magazineId);
		return ContentFactory.getPurchaseInfo(StoresAndAdapterTest.fetch(url)).isAllowed();
	}

	private static Activity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void overflowOpensSettingsContactAndPrivacy() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// The overflow is the submenu of the third options item and has three entries, in the
		// order settings, contact and privacy. Settings starts an activity and the other two show
		// dialogs.
		SubMenu overflow = menu.getItem(2).getSubMenu();
		assertEquals(3, overflow.size());

		main.onOptionsItemSelected(overflow.getItem(0));
		assertEquals(SettingActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onOptionsItemSelected(overflow.getItem(1));
		Dialog contact = ShadowDialog.getLatestDialog();
		assertTrue(contact.isShowing());
		assertEquals(main.getString(R.string.text_contact_title), shadowOf(contact).getTitle().toString());
		assertEquals("general-information.html", page(contact));

		main.onOptionsItemSelected(overflow.getItem(2));
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
		assertEquals(main.getString(R.string.text_privacy_title), shadowOf(privacy).getTitle().toString());
		assertEquals("agb-privacy.html", page(privacy));
	}

	@Test
	public void subscriptionPageFollowsTheLanguage() throws Exception {
		Activity activity = settings();
		Locale before = Locale.getDefault();
		try {
			// German and Italian get their own page, while French falls back to the page without a
			// language suffix.
			String[][] cases = { { "de", "subscriptioncode-information-de.html" },
					{ "it", "subscriptioncode-information-it.html" }, { "fr", "subscriptioncode-information.html" } };
			for (String[] c : cases) {
				Locale.setDefault(new Locale(c[0]));
				// A new SolretoSpc is built for each case after the locale is set, so the page is
				// picked from the default locale at that time.
				SolretoSpc spc = new SolretoSpc(activity);
				spc.show();
				assertTrue(spc.dialog.isShowing());
				assertEquals(c[1], page(spc.dialog));
			}
		} finally {
			// Restores the old default locale so other tests do not run under the last case's
			// language.
			Locale.setDefault(before);
		}
	}

	@Test
	public void registerShowsServerErrorThenStoresLoginAndDismisses() throws Exception {
		SolretoRegister register = new SolretoRegister(settings());
		register.show();
		AlertDialog dialog = register.dialog;
		press(dialog, AlertDialog.BUTTON_POSITIVE); // required fields empty: nothing is sent
		assertTrue(dialog.isShowing());
		assertEquals("", text(dialog, R.id.login_message));

		setText(dialog, R.id.login_username, "newreader");
		setText(dialog, R.id.login_email, "new@example.com");
		setText(dialog, R.id.login_password, "secret");
		// The retype mismatch is not stopped in the dialog: the request goes out, and the server's
		// error text is shown while the dialog stays open.
		setText(dialog, R.id.login_retype, "other");
		((CheckBox) dialog.findViewById(R.id.login_agree)).setChecked(true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor("error", () -> text(dialog, R.id.login_message).length() > 0);
		assertEquals("Password confirmation doesn't match Password", text(dialog, R.id.login_message));
		assertTrue(dialog.isShowing());

		setText(dialog, R.id.login_retype, "secret");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// the fields are cleared on the UI thread with the dismiss
		CheckBox agree = (CheckBox) dialog.findViewById(R.id.login_agree);
		waitFor("dismiss", () -> !dialog.isShowing() && !agree.isChecked());
		// Success stores the login but no password, and the username and email fields are emptied.
		assertEquals("newreader", AccountStore.getLogin());
		assertNull(AccountStore.getPassword());
		assertEquals("", text(dialog, R.id.login_username));
		assertEquals("", text(dialog, R.id.login_email));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse("left showing: " + shadowOf(shown).getTitle(), shown.isShowing()); // progress too
		}
	}

	@Test
	public void purchaseCodeUnlocksThePaidIssue() throws Exception {
		// Logging in first gives the purchase request a session; the paid issue 1002 starts
		// locked.
		server.addUser("reader", "secret", "reader@example.com");
		assertTrue(AccountStore.login("reader", "secret"));
		assertFalse(verifyAllowed(1002));

		SolretoCode code = new SolretoCode(settings());
		code.show();
		AlertDialog dialog = code.dialog;
		press(dialog, AlertDialog.BUTTON_POSITIVE); // empty code does nothing
		assertTrue(dialog.isShowing());
		assertEquals("", text(dialog, R.id.login_message));

		// An unknown code shows the text_purchase_error string and keeps the dialog open.
		setText(dialog, R.id.login_code, "NOPE");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor("error", () -> text(dialog, R.id.login_message).length() > 0);
		assertEquals(dialog.getContext().getString(R.string.text_purchase_error), text(dialog, R.id.login_message));
		assertTrue(dialog.isShowing());

		// Once the server knows the code, redeeming it dismisses the dialog and unlocks 1002 only,
		// not 1003.
		server.addPurchaseCode("ALPINE-1002", 1002);
		setText(dialog, R.id.login_code, "ALPINE-1002");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitFor("dismiss", () -> !dialog.isShowing());
		assertTrue(verifyAllowed(1002));
		assertFalse(verifyAllowed(1003));
	}

	@Test
	public void accountStoreLogsInWithStoredCredentialsAndClearLoginDropsSession() throws Exception {
		server.addUser("reader", "secret", "reader@example.com");
		server.grantEntitlement("reader", 1003);
		// A wrong password fails and leaves the store logged out. setLogin stores the credentials
		// that the no-argument login then uses.
		assertFalse(AccountStore.login("reader", "wrong"));
		assertFalse(AccountStore.isLoggedIn());

		AccountStore.setLogin("reader", "secret");
		assertTrue(AccountStore.login());
		assertEquals("reader", AccountStore.getUser().getLogin());
		assertTrue(verifyAllowed(1003));

		// clearLogin drops the user and both stored credentials, and the entitlement to 1003 no
		// longer shows through the verify URL.
		AccountStore.clearLogin();
		assertFalse(AccountStore.isLoggedIn());
		assertNull(AccountStore.getLogin());
		assertNull(AccountStore.getPassword());
		assertFalse(verifyAllowed(1003)); // the session cookie is gone
	}

	@Test
	public void alertShowsItsMessage() {
		// The alert shows the text_unsupport title and message strings.
		SolretoAlert alert = new SolretoAlert(settings());
		alert.show();
		assertTrue(alert.dialog.isShowing());
		assertEquals(alert.context.getString(R.string.text_unsupport_title), shadowOf(alert.dialog).getTitle().toString());
		assertEquals(alert.context.getString(R.string.text_unsupport_error), text(alert.dialog, R.id.alert_message));
	}
}
