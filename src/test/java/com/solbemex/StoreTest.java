/*
 * Checks the store rules without a server. Small helpers build catalogue and issue-list JSON
 * strings, ContentFactory parses them, and the results are fed to PublicationStore.update and
 * MagazineStore.update. The tests then read back versions, flags, thumbnails and package folders.
 * Where they clear SolretoApp's cache first, they show which state the stores keep beyond that
 * cache, as after a new start of the app. The last two tests build zip files byte by byte to show
 * how ZipHelper handles packages without folder entries and cut-off packages.
 */
package com.solbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Publication;
import com.solreto.util.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store rules the Magazines tab rests on: catalogue and issue list updates, update time, unzip. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	private static List<Publication> pubs(String... entries) {
		// Wraps the entries in the publications array that getPublications reads; with no entries
		// the array is empty.
		return ContentFactory.getPublications("{\"publications\":[" + String.join(",", entries) + "]}");
	}

	private static String pub(int id, String name, int version) {
		// Every field a publication needs is filled, but only id, name and version vary. A version
		// change is therefore the only difference an update can see between two calls with the
		// same id.
		return String.format("{\"id\":%d,\"name\":\"%s\",\"is_free\":false,\"thumb_url\":\"t\",\"version\":%d,"
				+ "\"last_published_at\":\"2024-09-01\"}", id, name, version);
	}

	private static List<Magazine> mags(String... entries) {
		return ContentFactory.getMagazines("{\"magazines\":[" + String.join(",", entries) + "]}");
	}

	private static String mag(int id, String name, int version, int contentVersion) {
		// version and content_version are separate fields. The magazine test bumps both to show
		// that a new version takes effect at once while a new content version only waits for
		// confirmation.
		return String.format("{\"id\":%d,\"name\":\"%s\",\"is_free\":true,\"thumb_url\":\"t\",\"image_url\":\"i\","
				+ "\"version\":%d,\"content_version\":%d,\"published_at\":\"2024-03-01\"}", id, name, version, contentVersion);
	}

	private static byte[] data() {
		return new byte[] {1, 2, 3};
	}

	@Test
	public void publicationUpdateAddsBumpsAndDropsPublications() {
		// update returns true when the stored catalogue changes. Publication 128, listed second,
		// comes back first from getAll, so the store does not keep the reply's order.
		assertTrue(PublicationStore.update(pubs(pub(129, "Bay Gazette", 1), pub(128, "Alpine Monthly", 3))));
		assertEquals("Alpine Monthly", PublicationStore.getAll().get(0).getName());
		assertEquals(2, PublicationStore.getAll().size());
		// Gives 128 an issue and both publications a thumb, so the next updates can show what each
		// one keeps or drops.
		MagazineStore.update(128, mags(mag(1001, "Spring", 1, 1)));
		PublicationStore.saveThumb(128, data());
		PublicationStore.saveThumb(129, data());
		// The same publications with the same versions in another order count as no change.
		assertFalse(PublicationStore.update(pubs(pub(128, "Alpine Monthly", 3), pub(129, "Bay Gazette", 1))));

		// 128 gets a new version and keeps its issues until they are fetched again; 129 is gone
		assertTrue(PublicationStore.update(pubs(pub(128, "Alpine Monthly", 4))));
		Publication alpine = PublicationStore.get(128);
		assertEquals(4, alpine.getVersion());
		// A publication version bump sets isUpdateMgz and deletes the thumb, but the stored issue
		// list stays until MagazineStore.update replaces it.
		assertTrue(alpine.isUpdateMgz());
		assertEquals(1001, alpine.getMagazines().get(0).getId());
		assertFalse(PublicationStore.hasThumb(128));
		// A publication missing from the reply is dropped together with its thumb.
		assertNull(PublicationStore.get(129));
		assertFalse(PublicationStore.hasThumb(129));
		assertEquals(1, PublicationStore.getAll().size());
	}

	@Test
	public void magazineUpdateBumpsKeepsDownloadedRemovedIssueAndAddsNew() {
		PublicationStore.update(pubs(pub(128, "Alpine Monthly", 3)));
		assertTrue(MagazineStore.update(128, mags(mag(1001, "Spring", 1, 1), mag(1002, "Summer", 1, 1), mag(1003, "Autumn", 1, 1))));
		// Only 1002 gets a package folder, so it is the one issue that counts as downloaded when
		// the next list leaves it out.
		SolretoStore.ensureDir(MagazineStore.getPath(1002));
		for (int id : new int[] {1001, 1002, 1003}) {
			MagazineStore.saveThumb(id, data());
		}

		// The new list bumps 1001 to version 2 and content version 2, leaves out 1002 and 1003,
		// and adds 1004.
		assertTrue(MagazineStore.update(128, mags(mag(1001, "Spring 2024", 2, 2), mag(1004, "Winter", 1, 1))));
		Magazine spring = MagazineStore.get(128, 1001);
		assertEquals("Spring 2024", spring.getName());
		assertEquals(2, spring.getVersion());
		assertFalse(MagazineStore.hasThumb(1001));
		// The stored content version stays 1. The 2 is held as the new version, and confirm is set
		// to 1, so the newer content is offered instead of replacing the downloaded one.
		assertEquals(1, spring.getContentVersion());
		assertEquals(2, spring.getNewVersion());
		assertEquals(1, spring.getConfirm());
		// A downloaded issue that the list no longer has stays, flagged isRemove, with its thumb.
		// Issue 1003 had no package, so it goes with its thumb.
		assertTrue(MagazineStore.get(128, 1002).isRemove());
		assertTrue(MagazineStore.hasThumb(1002));
		assertNull(MagazineStore.get(128, 1003));
		assertFalse(MagazineStore.hasThumb(1003));
		assertFalse(MagazineStore.get(128, 1004).isRemove());
		// The issue update clears the isUpdateMgz flag that the publication version bump set.
		assertFalse(PublicationStore.get(128).isUpdateMgz());

		// a declined content version is not offered again; the state survives a new start of the app
		spring.setConfirm(0);
		MagazineStore.update(128, mags(mag(1001, "Spring 2024", 2, 2), mag(1004, "Winter", 1, 1)));
		SolretoApp.getCache().clear();
		// Confirm stays 0 after the same list comes again and after the cache is cleared. The test
		// relies on get returning the store's own object, so setConfirm on it is what gets saved.
		assertEquals(0, MagazineStore.get(128, 1001).getConfirm());
		assertEquals(2, MagazineStore.get(128, 1001).getNewVersion());
		assertTrue(MagazineStore.get(128, 1002).isRemove());
		// Three issues remain: 1001, the removed-flagged 1002 and the new 1004.
		assertEquals(3, PublicationStore.get(128).getMagazines().size());
	}

	@Test
	public void savedCatalogueKeepsPublicationIdsAndIssuesWithoutDate() {
		PublicationStore.update(pubs(pub(128, "Alpine Monthly", 3)));
		// The first issue gets a publication_id by replacing its closing brace. The second has no
		// version, content_version or published_at at all.
		MagazineStore.update(128, mags(mag(1001, "Spring", 1, 1).replace("}", ",\"publication_id\":128}"),
				"{\"id\":1002,\"name\":\"Summer\",\"is_free\":true,\"thumb_url\":\"t\",\"image_url\":\"i\"}"));
		SolretoApp.getCache().clear();
		assertEquals(128, MagazineStore.get(128, 1001).getPubId());
		assertEquals(2, PublicationStore.get(128).getMagazines().size());
		// A missing published_at must read back as a null date after the catalogue is restored,
		// not stop the load.
		assertNull(MagazineStore.get(128, 1002).getDate());
	}

	@Test
	public void requireUpdateAfterThreeHoursOrWithoutCatalogue() {
		// With nothing stored yet, an update is always required.
		assertTrue(PublicationStore.requireUpdate());
		PublicationStore.update(pubs(pub(128, "Alpine Monthly", 3)));
		assertFalse(PublicationStore.requireUpdate());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		// UPDATE_TIME is written in the format the store is expected to read. 181 minutes back is
		// past the three-hour limit of 180 minutes, so an update is due; 170 minutes back is
		// within it.
		SolretoApp.setSetting("UPDATE_TIME", format.format(new Date(System.currentTimeMillis() - 181 * 60 * 1000L)));
		assertTrue(PublicationStore.requireUpdate());
		SolretoApp.setSetting("UPDATE_TIME", format.format(new Date(System.currentTimeMillis() - 170 * 60 * 1000L)));
		assertFalse(PublicationStore.requireUpdate());
	}

	@Test
	public void packageWithoutFolderEntriesUnzipsIntoItsFolders() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Only file entries go in: an empty skeleton.xml and a 3-byte pages/1_preview.jpg, with no
		// entry for the pages folder. unzip must therefore create parent folders itself.
		zip.putNextEntry(new ZipEntry("skeleton.xml"));
		zip.putNextEntry(new ZipEntry("pages/1_preview.jpg"));
		zip.write(data());
		zip.close();
		String file = SolretoStore.getTempFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes.toByteArray());
		out.close();

		assertTrue(ZipHelper.unzip(file, MagazineStore.getPath(1001)));
		assertArrayEquals(data(), SolretoStore.readFile(MagazineStore.getPath(1001) + "/pages/1_preview.jpg"));
	}

	@Test
	public void brokenPackageLeavesNoPackage() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("skeleton.xml"));
		byte[] page = new byte[64 * 1024];
		// 64 KiB of seeded random bytes hardly compress, so the entry's data spans the whole
		// archive. Cutting it in half below truncates it mid-entry.
		new java.util.Random(1).nextBytes(page);
		zip.write(page);
		zip.close();
		String file = SolretoStore.getTempFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
		out.close();

		// The folder exists before the unzip, so hasPackage is true. The failed unzip must return
		// false and remove the folder, so a half-unpacked issue never counts as downloaded.
		SolretoStore.ensureDir(MagazineStore.getPath(1001));
		assertTrue(MagazineStore.hasPackage(1001));
		assertFalse(ZipHelper.unzip(file, MagazineStore.getPath(1001)));
		assertFalse(MagazineStore.hasPackage(1001));
	}
}
