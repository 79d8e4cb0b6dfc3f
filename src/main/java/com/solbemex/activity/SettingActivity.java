/*
 * Builds the settings screen in code: one category to erase the whole library, and one to choose
 * magazine storage and erase all or selected magazine packages. reloadScreen replaces the whole
 * preference screen and is called after changes that alter what it shows, such as erasing, logging
 * in or logging out. Each dialog is created on first use, kept in a field and shown again on later
 * calls. updateLibrary fetches the publication list from the server and stores it when it parses.
 */
package com.solbemex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solbemex.AccountStore;
import com.solbemex.SolretoApp;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.TempStore;
import com.solreto.base.SolretoListener;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.dialog.SolretoCode;
import com.solreto.dialog.SolretoContact;
import com.solreto.dialog.SolretoLogin;
import com.solreto.dialog.SolretoPrivacy;
import com.solreto.dialog.SolretoRegister;
import com.solreto.dialog.SolretoSpc;
import com.solreto.dialog.MultiplePreference;
import com.solreto.net.Downloader;

import java.util.List;
import java.util.Set;

public class SettingActivity extends SherlockPreferenceActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		reloadScreen();
	}

	/**
	 * Any layout id passed in is ignored and R.layout.setting is always used; the action bar gets
	 * a tiled striped background and an Up arrow.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		
		super.setContentView(R.layout.setting);
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_striped);
		// REPEAT on both axes tiles the bitmap across the bar rather than stretching it.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		getSupportActionBar().setBackgroundDrawable(bg);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Up finishes with RESULT_OK and an empty intent; true is returned for every item id, so all
	 * are reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:

				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
				break;
		}

		return true;
	}

	protected void reloadScreen()
	{
		setPreferenceScreen(createPreferenceHierarchy());
	}

	protected void eraseAllMagazines()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only Yes or No closes the dialog.
		builder.setMessage(R.string.confirm_magazine_erase_all)
				.setCancelable(false)
				.setPositiveButton(R.string.text_yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int id)
							{
								MagazineStore.cleanMagazines();
								// The erase list is rebuilt without the erased magazines.
								reloadScreen();
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.text_no,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void updateLibrary()
	{
		// An unparsable reply leaves the stored publications untouched; the screen is not reloaded
		// here.
		String url = SolretoApp.getUrl(R.string.url_publications);
		Downloader.getInstance().get(url, new SolretoListener(this)
		{
			@Override
			public void onSuccess(byte[] data)
			{
				List<Publication> result = ContentFactory
						.getPublications(new String(data));
				if (result != null)
				{
					PublicationStore.update(result);
				}
			}
		});
	}

	protected void eraseAllPublications()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_library_erase)
				.setCancelable(false)
				.setPositiveButton(R.string.text_yes,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int id)
							{
								// Packages, then publications, then temp files are cleared before
								// the screen is rebuilt, so the erase list no longer offers
								// deleted packages.
								MagazineStore.cleanMagazines();
								PublicationStore.cleanPublications();
								TempStore.cleanAll();
								reloadScreen();
								dialog.cancel();
							}
						})
				.setNegativeButton(R.string.text_no,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int id)
							{
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * One entry per stored magazine: the label is its full name and the value its id as a string,
	 * so id 42 gives "42", which the change listener parses back. With no magazines the preference
	 * is disabled.
	 */
	protected void updateMagazines(MultiplePreference ref)
	{
		List<Magazine> magazines = MagazineStore.getAllMagazines();
		String[] names = new String[magazines.size()];
		String[] values = new String[magazines.size()];
		for (int i = 0; i < magazines.size(); i++)
		{
			Magazine mgz = magazines.get(i);
			names[i] = mgz.getFullname();
			values[i] = Integer.toString(mgz.getId());
		}
		ref.setEntries(names);
		ref.setEntryValues(values);
		ref.setEnabled(names.length > 0);
	}

	protected void login()
	{
		if (loginDialog == null)
		{
			loginDialog = new SolretoLogin(this);
			loginDialog.setOnDismiss(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dlg)
				{
					// Reloading only when logged in leaves the screen as it is after a cancelled
					// login.
					if (AccountStore.isLoggedIn())
					{
						reloadScreen();
					}
				}
			});
		}
		loginDialog.show();
	}

	protected void logout()
	{
		AccountStore.clearLogin();
		reloadScreen();
	}

	protected void register()
	{
		if (registerDialog == null)
		{
			registerDialog = new SolretoRegister(this);
			registerDialog.setOnDismiss(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dlg)
				{
					if (AccountStore.isLoggedIn())
					{
						reloadScreen();
					}
					// An info value of 2 from the register dialog opens the privacy dialog once
					// registration closes.
					if (registerDialog.getInfo() == 2)
					{
						privacy();
					}
				}
			});
		}
		registerDialog.show();
	}

	protected void enterCode()
	{
		if (codeDialog == null)
		{
			codeDialog = new SolretoCode(this);
		}
		codeDialog.show();
	}

	protected void contact()
	{
		if (contactDialog == null)
		{
			contactDialog = new SolretoContact(this);
		}
		contactDialog.show();
	}

	protected void subscript()
	{
		if (spcDialog == null)
		{
			spcDialog = new SolretoSpc(this);
		}
		spcDialog.show();
	}

	protected void privacy()
	{
		if (privacyDialog == null)
		{
			privacyDialog = new SolretoPrivacy(this);
		}
		privacyDialog.show();
	}

	private SolretoLogin loginDialog;
	private SolretoRegister registerDialog;
	private SolretoCode codeDialog;
	private SolretoContact contactDialog;
	private SolretoSpc spcDialog;
	private SolretoPrivacy privacyDialog;

	/**
	 * Built fresh on each call, so summaries, the storage choice and the erase list reflect the
	 * stores at that moment.
	 */
	protected PreferenceScreen createPreferenceHierarchy()
	{
		PreferenceScreen root = getPreferenceManager()
				.createPreferenceScreen(this);

		// library management
		PreferenceCategory library = new PreferenceCategory(this);
		library.setTitle(R.string.pref_manage_library);
		root.addPreference(library);

		Preference ref = new Preference(this);
		ref.setTitle(R.string.pref_library_erase);
		ref.setSummary(R.string.pref_library_erase_desc);
		ref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference arg)
			{
				SettingActivity.this.eraseAllPublications();
				// Returning false reports the click as not consumed, so default handling may still
				// run.
				return false;
			}
		});
		library.addPreference(ref);

		// magazine management
		PreferenceCategory magazine = new PreferenceCategory(this);
		magazine.setTitle(R.string.pref_manage_magazine);
		root.addPreference(magazine);

		final ListPreference storage = new ListPreference(this);
		storage.setTitle(R.string.pref_magazine_storage);
		storage.setSummary(getStorageStatus());
		storage.setEntries(R.array.pref_magazine_storage_value);
		// Value "1" means external storage; the index is set from the store so the shown choice
		// matches the current setting.
		storage.setEntryValues(new String[] { "0", "1" });
		storage.setValueIndex(MagazineStore.isExternalUsed() ? 1 : 0);
		storage
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					public boolean onPreferenceChange(Preference arg,
							Object value)
					{
						// Any value but "1" selects internal storage; returning true lets the
						// ListPreference keep the new value.
						MagazineStore.setExternalUsed("1"
								.equalsIgnoreCase(value.toString()));
						storage.setSummary(getStorageStatus());
						return true;
					}
				});
		magazine.addPreference(storage);

		Preference ref1 = new Preference(this);
		ref1.setTitle(R.string.pref_magazine_erase_all);
		ref1.setSummary(R.string.pref_magazine_erase_all_desc);
		ref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference arg)
			{
				SettingActivity.this.eraseAllMagazines();
				return false;
			}
		});
		magazine.addPreference(ref1);

		final MultiplePreference erase = new MultiplePreference(this);
		erase.setTitle(R.string.pref_magazine_erase);
		erase.setSummary(R.string.pref_magazine_erase_desc);
		updateMagazines(erase);
		erase
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@SuppressWarnings("unchecked")
					public boolean onPreferenceChange(Preference arg,
							Object value)
					{
						// The new value is taken as a set of chosen entry values, each a magazine
						// id string, and each named package is deleted.
						Set<String> set = (Set<String>) value;
						for (String str : set)
						{
							MagazineStore.deletePackage(Integer
									.parseInt(str));
						}
						updateMagazines(erase);
						// Returning false stops the preference from storing the chosen set; the
						// entries are rebuilt from the store instead.
						return false;
					}
				});
		magazine.addPreference(erase);

		return root;
	}

	/**
	 * Read from the store on each call, so the summary follows setExternalUsed.
	 */
	private String getStorageStatus()
	{
		return getString(MagazineStore.isExternalUsed() ? R.string.pref_magazine_storage_external
				: R.string.pref_magazine_storage_internal);
	}
}
