/*
 * Drives SettingActivity under Robolectric by tapping preference rows and answering the dialogs
 * they open, then checks what the magazine, publication and temp stores hold. start seeds a
 * catalogue, packages 1001 and 2001 and temp file 7 before building the activity. tap clicks a row
 * found by its title, and answer checks and presses a button on the newest alert. Each of them
 * idles the main looper, so work the click posts has run before the asserts.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solbemex.SolretoStore;
import com.solbemex.StoresAndAdapterTest;
import com.solbemex.TempStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends ServerTestBase {

	/** Catalogue from the stand-in, with the packages of 1001 and 2001 on disk and one temp file. */
	private static SettingActivity start() throws Exception {
		// Stores are filled before buildActivity. The last test likewise rebuilds the activity
		// after a delete before looking at the row again.
		StoresAndAdapterTest.loadCatalogue();
		SolretoStore.ensureDir(MagazineStore.getPath(1001));
		SolretoStore.ensureDir(MagazineStore.getPath(2001));
		TempStore.saveFile(7, new byte[] { 7 });
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Taps the preference row with that title, as a user does in the settings list. */
	private static Preference tap(SettingActivity settings, int title) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Walks the adapter rather than the laid-out children, so every row counts; the first
		// Preference whose title equals the resolved string wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && settings.getString(title).equals(((Preference) item).getTitle())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				// Idling runs what the click posted, such as showing a dialog.
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		fail("no preference " + settings.getString(title));
		return null;
	}

	/**
	 * The newest alert must show exactly that message and must be closed after the click.
	 */
	private static AlertDialog answer(int message, int button) {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(alert.getContext().getString(message), shadowOf(alert).getMessage().toString());
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		return alert;
	}

	/**
	 * After the negative button nothing is erased. After the positive one the catalogue is null
	 * and both packages and temp file 7 are gone.
	 */
	@Test
	public void eraseLibraryAsksThenEmptiesAllStores() throws Exception {
		SettingActivity settings = start();
		tap(settings, R.string.pref_library_erase);
		answer(R.string.confirm_library_erase, DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(PublicationStore.getAll());
		assertTrue(MagazineStore.hasPackage(1001));

		tap(settings, R.string.pref_library_erase);
		answer(R.string.confirm_library_erase, DialogInterface.BUTTON_POSITIVE);
		assertNull(PublicationStore.getAll());
		assertFalse(MagazineStore.hasPackage(1001));
		assertFalse(MagazineStore.hasPackage(2001));
		assertFalse(TempStore.hasFile(7));
	}

	/**
	 * This erase keeps the catalogue: publication 128 is still found.
	 */
	@Test
	public void eraseAllMagazinesAsksThenKeepsOnlyTheCatalogue() throws Exception {
		SettingActivity settings = start();
		tap(settings, R.string.pref_magazine_erase_all);
		answer(R.string.confirm_magazine_erase_all, DialogInterface.BUTTON_POSITIVE);
		assertFalse(MagazineStore.hasPackage(1001));
		assertFalse(MagazineStore.hasPackage(2001));
		assertNotNull(PublicationStore.get(128));
	}

	@Test
	public void storageSummaryFollowsTheChosenFolder() throws Exception {
		// No seeded stores are needed for the storage choice.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Preference storage = tap(settings, R.string.pref_magazine_storage);
		assertEquals("Internal", storage.getSummary());
		// Item 1 of the storage dialog is the external folder: the summary flips and the home
		// folder moves under the external files directory.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("External", storage.getSummary());
		assertTrue(MagazineStore.isExternalUsed());
		assertTrue(MagazineStore.getHomeFolder().startsWith(settings.getExternalFilesDir(null).getAbsolutePath()));
	}

	/**
	 * The two stored issues are listed by full name in this order; checking item 0 deletes only
	 * 1001, and the row stays enabled with one entry.
	 */
	@Test
	public void eraseChosenListsStoredIssuesByFullNameAndDeletesChosen() throws Exception {
		SettingActivity settings = start();
		Preference erase = tap(settings, R.string.pref_magazine_erase);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Alpine Monthly - Spring 2024", "Bay Gazette - Harbour Edition"),
				Arrays.asList(((MultiSelectListPreference) erase).getEntries()));
		shadowOf(alert).clickOnItem(0);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(MagazineStore.hasPackage(1001));
		assertTrue(MagazineStore.hasPackage(2001));
		assertEquals(1, ((MultiSelectListPreference) erase).getEntries().length);
		assertTrue(erase.isEnabled());

		// with nothing stored the choice is disabled
		MagazineStore.deletePackage(2001);
		// A fresh activity is built after the delete: the row is disabled and empty, and tapping
		// it opens no new alert.
		settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		MultiSelectListPreference none = (MultiSelectListPreference) tap(settings, R.string.pref_magazine_erase);
		assertFalse(none.isEnabled());
		assertEquals(0, none.getEntries().length);
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}
}
