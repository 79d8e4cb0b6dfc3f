/*
 * Tests SearchActivity under Robolectric against ServerTestBase's server. It covers starting a
 * search from MainActivity's menu, the grouped result rows, the empty-result view, and taps that
 * download an issue and open the gallery. searchFromMain() types a word into the menu's action
 * view and returns the intent MainActivity started. results() waits until the search has ended,
 * and tap() clicks a row and waits for the gallery. Result lists mix header rows, read through
 * row_search_header_title, with item rows.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solbemex.StoresAndAdapterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends ServerTestBase {

	/** Starts the main screen, waits for the Magazines tab's list, types the word and presses Enter. */
	private Intent searchFromMain(String word) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting until publication 128 holds its three issues keeps the search from starting
		// before the tab's list is stored.
		waitFor("publications", () -> PublicationStore.getAll() != null && PublicationStore.get(128) != null
				&& PublicationStore.get(128).getMagazines().size() == 3);
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		// Item 0 is search. Selecting it exposes its action view, the EditText the word is typed
		// into.
		com.actionbarsherlock.view.MenuItem item = menu.getItem(0);
		assertEquals(main.getString(R.string.pref_search), item.getTitle());
		main.onOptionsItemSelected(item);
		EditText field = (EditText) item.getActionView();
		field.setText(word);
		// Enter must be consumed by the field, and that is what starts SearchActivity.
		assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		return shadowOf(main).getNextStartedActivity();
	}

	private static ListView results(final SearchActivity search) throws Exception {
		final ListView list = (ListView) search.findViewById(R.id.resultlistView);
		// Either an adapter or noitemView marks the end of the search, since a search with no hits
		// sets no adapter.
		waitFor("results", () -> list.getAdapter() != null || search.noitemView != null);
		return list;
	}

	private static String rowText(ListView list, int pos, int id) {
		// Builds a fresh row view for the position just to read one of its text views.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static Intent tap(SearchActivity search, ListView list, int pos) throws Exception {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		final Intent[] started = new Intent[1];
		// The array keeps the intent the lambda took, since getNextStartedActivity removes it and
		// a second call would miss it.
		waitFor("gallery", () -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void searchFromMainShowsPagesAndOpensGalleryAtPage() throws Exception {
		Intent intent = searchFromMain("alpine");
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("alpine", intent.getStringExtra("SEARCHITEM"));
		// LOCATION 1 with KEY_ID 128 searches inside one publication, while the last test uses
		// LOCATION 0 with no id.
		assertEquals(1, intent.getIntExtra("LOCATION", -1));
		assertEquals(128, intent.getIntExtra(BaseActivity.KEY_ID, -1));

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView list = results(search);
		// Four rows: two issue headers, each followed by its one matching page.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Spring 2024", rowText(list, 0, R.id.row_search_header_title));
		assertEquals("Page 1", rowText(list, 1, R.id.row_search_item_title));
		assertTrue(rowText(list, 1, R.id.row_search_item_text).contains("alpine meadows"));
		assertEquals("Summer 2024", rowText(list, 2, R.id.row_search_header_title));
		assertEquals("Page 2", rowText(list, 3, R.id.row_search_item_title));

		// the free issue is downloaded first, then opened at the page
		Intent gallery = tap(search, list, 1);
		assertTrue(MagazineStore.hasPackage(1001));
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1001, gallery.getIntExtra(BaseActivity.KEY_ID, -1));
		assertEquals(128, gallery.getIntExtra(BaseActivity.KEY_SUB_ID, -1));
		assertEquals(1, gallery.getIntExtra("PAGE_NR", -1));
		// a second tap opens the stored package at once
		assertEquals(1, tap(search, list, 1).getIntExtra("PAGE_NR", -1));
	}

	@Test
	public void phraseWithSpaceFindsItsPage() throws Exception {
		ListView list = results(Robolectric.buildActivity(SearchActivity.class, searchFromMain("alpine meadows")).setup().get());
		// Only page 1 of Spring 2024 holds the whole phrase, giving one header row and one page
		// row.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Page 1", rowText(list, 1, R.id.row_search_item_title));
	}

	@Test
	public void wordFoundNowhereShowsNoItemsView() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchFromMain("zzz")).setup().get();
		ListView list = results(search);
		assertNull(list.getAdapter());
		// With no hits the list is made INVISIBLE, not GONE, and noitemView is added to mainLayout
		// with the no-items text.
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(search.mainLayout, search.noitemView.getParent());
		assertEquals(search.getString(R.string.text_no_items), ((TextView) search.noitemView).getText().toString());
	}

	@Test
	public void everywhereGroupsMagazinesByPublicationAndDownloadsTapped() throws Exception {
		StoresAndAdapterTest.loadCatalogue();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("SEARCHITEM", "visitors");
		// Built directly with LOCATION 0, so headers are publications and items are issues with a
		// hit count such as 1 hits.
		intent.putExtra("LOCATION", 0);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView list = results(search);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Alpine Monthly", rowText(list, 0, R.id.row_search_header_title));
		assertEquals("Summer 2024", rowText(list, 1, R.id.row_search_item_title));
		assertEquals("Bay Gazette", rowText(list, 2, R.id.row_search_header_title));
		assertEquals("1 hits", rowText(list, 3, R.id.row_search_item_text));

		// Row 3 is issue 2001 of publication 129. Results found across all publications open the
		// gallery without PAGE_NR.
		Intent gallery = tap(search, list, 3);
		assertEquals(2001, gallery.getIntExtra(BaseActivity.KEY_ID, -1));
		assertEquals(129, gallery.getIntExtra(BaseActivity.KEY_SUB_ID, -1));
		assertFalse(gallery.hasExtra("PAGE_NR"));

		// a paid issue missing from the stored list is fetched again, then a logged-out reader is asked to log in
		PublicationStore.get(128).getMagazines().removeIf(m -> m.getId() == 1002);
		// Row 1 is Summer 2024, issue 1002. The list going from 2 back to 3 issues shows it was
		// refetched before the login prompt.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shownDialog(R.string.text_prompt_title);
		assertEquals(3, PublicationStore.get(128).getMagazines().size());
	}
}
