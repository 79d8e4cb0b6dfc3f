/*
 * Covers MagazineStore and TempStore file handling against real folders, and SearchLazyAdapter's
 * row mapping. loadCatalogue fills PublicationStore and then each publication's issue list from
 * the server, in the same order the Magazines tab does. It is public and static so other tests can
 * reuse it. The adapter test builds rows by hand with no server involved, and the TempStore test
 * sets file times directly instead of waiting.
 */
package com.solbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import com.solreto.adapter.SearchLazyAdapter;
import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.content.SearchItemPage;
import com.solreto.net.Downloader;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresAndAdapterTest extends ServerTestBase {

	/** Fills PublicationStore and each publication's magazines from the stand-in, as the Magazines tab does. */
	public static void loadCatalogue() throws Exception {
		// The catalogue is stored first because the loop asks PublicationStore.getAll which issue
		// lists to fetch.
		PublicationStore.update(ContentFactory.getPublications(fetch(SolretoApp.getUrl(R.string.url_publications))));
		for (Publication pub : PublicationStore.getAll()) {
			String url = String.format(SolretoApp.getUrl(R.string.url_publication_list), pub.getId());
			MagazineStore.update(pub.getId(), ContentFactory.getMagazines(fetch(url)));
		}
	}

	public static String fetch(String url) throws Exception {
		// Unlike ContentTest.get, the download status is not checked here. The bytes are decoded
		// with the platform charset.
		return new String(Downloader.getInstance().getSync(url).getData());
	}

	@Test
	public void searchAdapterMapsHeaderAndItemRowsInOrder() {
		SearchItemPage p1 = new SearchItemPage();
		SearchItemPage p2 = new SearchItemPage();
		// locations 0 and 1: a header, then its rows; the k-th item row shows the k-th item
		SearchLazyAdapter adapter = new SearchLazyAdapter(RuntimeEnvironment.getApplication(), 1, "x");
		// Each addSeparatorItem or addItem call reserves the next row. setItems then fills only
		// the item rows, in list order, so p1 lands in row 1 and p2 in row 3.
		adapter.addSeparatorItem("Spring 2024");
		adapter.addItem();
		adapter.addSeparatorItem("Autumn 2024");
		adapter.addItem();
		adapter.setItems(Arrays.<Object>asList(p1, p2));
		assertEquals(4, adapter.getCount());
		assertEquals(Arrays.asList("Spring 2024", p1, "Autumn 2024", p2), Arrays.asList(adapter.getItem(0),
				adapter.getItem(1), adapter.getItem(2), adapter.getItem(3)));
		// Header rows have view type 1 and are disabled; item rows have view type 0 and are
		// enabled.
		assertEquals(1, adapter.getItemViewType(0));
		assertEquals(0, adapter.getItemViewType(1));
		assertFalse(adapter.isEnabled(2));
		assertTrue(adapter.isEnabled(3));

		// location 2: item rows only
		adapter = new SearchLazyAdapter(RuntimeEnvironment.getApplication(), 2, "x");
		// Without headers, item rows map straight onto the given items, so the list order p2, p1
		// is kept.
		adapter.addItem();
		adapter.addItem();
		adapter.setItems(Arrays.<Object>asList(p2, p1));
		assertSame(p2, adapter.getItem(0));
		assertSame(p1, adapter.getItem(1));
		assertTrue(adapter.isEnabled(0));
	}

	@Test
	public void getAllMagazinesNamesListedFoldersAndDropsOthers() throws Exception {
		loadCatalogue();
		// Folders for a listed issue of 129 and one of 128, then folder 999 that no publication
		// lists with a .thumb file beside it, and a non-numeric notes folder in the home folder.
		SolretoStore.ensureDir(MagazineStore.getPath(2001));
		SolretoStore.ensureDir(MagazineStore.getPath(1001));
		SolretoStore.ensureDir(MagazineStore.getPath(999));
		SolretoStore.writeToFile(MagazineStore.getPath(999) + ".thumb", new byte[] { 1 });
		SolretoStore.ensureDir(MagazineStore.getHomeFolder() + "notes");

		List<Magazine> mags = MagazineStore.getAllMagazines();
		// Only packages whose issues are listed count. Each full name is the publication name, " -
		// ", then the issue name; 1001 comes before 2001.
		assertEquals(2, mags.size());
		assertEquals("Alpine Monthly - Spring 2024", mags.get(0).getFullname());
		// The name of issue 2001 is taken from the store, so the check does not depend on the
		// server's data.
		assertEquals("Bay Gazette - " + MagazineStore.get(129, 2001).getName(), mags.get(1).getFullname());
		// a numbered folder that no publication lists goes, with its thumb; other names stay
		assertFalse(MagazineStore.hasPackage(999));
		assertFalse(MagazineStore.hasThumb(999));
		assertTrue(MagazineStore.hasPackage(1001));
		assertTrue(SolretoStore.existDir(MagazineStore.getHomeFolder() + "notes"));
	}

	@Test
	public void cleanOldFilesDeletesOnlyFilesOlderThanADay() {
		TempStore.saveFile(1, new byte[] { 1 });
		TempStore.saveFile(2, new byte[] { 2 });
		SolretoStore.ensureDir(TempStore.getPath(3));
		File old = new File(TempStore.getPath(1));
		// 25 hours back is more than a day, so file 1 is deleted while file 2 keeps its fresh
		// time.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
		// Directory 3 is dated at time 0 yet stays, so cleanOldFiles leaves directories alone.
		new File(TempStore.getPath(3)).setLastModified(0);

		TempStore.cleanOldFiles();
		assertFalse(TempStore.hasFile(1));
		assertTrue(TempStore.hasFile(2));
		assertTrue(SolretoStore.existDir(TempStore.getPath(3)));
	}
}
