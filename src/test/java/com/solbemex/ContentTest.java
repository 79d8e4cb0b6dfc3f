/*
 * Checks the app's download-and-parse path against the running PublisherServer. Each catalogue,
 * news, search and package URL is fetched through the app's own Downloader, and the replies are
 * parsed with ContentFactory and PageFactory. ServerTestBase starts the server before each test
 * and stops it after, so every request here crosses the local port named by url_base. The package
 * test also writes the downloaded bytes to disk and unzips them with ZipHelper into
 * MagazineStore's folder. That way it covers the whole route from download to parsed pages.
 */
package com.solbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solreto.content.ContentFactory;
import com.solreto.content.Magazine;
import com.solreto.content.Page;
import com.solreto.content.PageFactory;
import com.solreto.content.Post;
import com.solreto.content.Publication;
import com.solreto.content.SearchItem;
import com.solreto.content.Teaser;
import com.solreto.net.DownloadResult;
import com.solreto.net.DownloadStatus;
import com.solreto.net.Downloader;
import com.solreto.util.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's parsers and stores on the stand-in server's replies, fetched by the app's Downloader. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends ServerTestBase {

	/**
	 * Fills the URL pattern for urlId with args and downloads it synchronously. The test fails
	 * unless the status is DOWNLOADED, so a parser never runs on a failed reply. The bytes are
	 * decoded with the platform charset.
	 */
	private static String get(int urlId, Object... args) throws Exception {
		DownloadResult result = Downloader.getInstance().getSync(String.format(SolretoApp.getUrl(urlId), args));
		assertEquals(DownloadStatus.DOWNLOADED, result.getStatus());
		return new String(result.getData());
	}

	@Test
	public void parsesCatalogueNewsAndSearch() throws Exception {
		List<Publication> pubs = ContentFactory.getPublications(get(R.string.url_publications));
		// Publication 128 comes first of the two, and the later calls use it as their publication
		// id.
		assertEquals(128, pubs.get(0).getId());
		assertEquals(2, pubs.size());

		List<Magazine> mgzs = ContentFactory.getMagazines(get(R.string.url_publication_list, 128));
		assertEquals(3, mgzs.size());
		// The first issue is free and the second is not, so the flag is read per issue rather than
		// taken from the publication.
		assertTrue(mgzs.get(0).isFree());
		assertFalse(mgzs.get(1).isFree());

		Magazine detail = ContentFactory.getMagazine(get(R.string.url_magazine_detail, 1001));
		assertEquals(128, detail.getPubId());
		assertTrue(detail.getSections().size() > 0);

		List<Post> posts = ContentFactory.getPosts(get(R.string.url_posts));
		assertEquals(1001, posts.get(0).getMagazineId());
		// The post points into issue 1001 at page number 2, read from the post's page object by
		// key.
		assertEquals(2, posts.get(0).getPage().getInt("number"));
		List<Teaser> teasers = ContentFactory.getTeasers(get(R.string.url_teaser));
		assertEquals(2, teasers.size());

		// The search reply nests issues inside each hit and pages inside each issue. Here
		// "edelweiss" in publication 128 matches page 2 of issue 1003.
		List<SearchItem> found = ContentFactory.getSearchResult(get(R.string.url_search_pubblication, "edelweiss", 128));
		assertEquals(1, found.size());
		assertEquals(1003, found.get(0).getMagazines().get(0).getId());
		assertEquals(2, found.get(0).getMagazines().get(0).getPages().get(0).getNumber());
		// A term with no hit must give an empty list, not null, since isEmpty is called on it
		// directly.
		assertTrue(ContentFactory.getSearchResult(get(R.string.url_search_top, "zzz")).isEmpty());
	}

	@Test
	public void unzipsDownloadedPackageIntoParsablePages() throws Exception {
		DownloadResult result = Downloader.getInstance().getSync(String.format(SolretoApp.getUrl(R.string.url_magazine_package), 1001));
		// ZipHelper.unzip takes a file path, so the package bytes go to a temporary file first.
		String zip = SolretoStore.getTempFile();
		FileOutputStream out = new FileOutputStream(zip);
		out.write(result.getData());
		out.close();
		String path = MagazineStore.getPath(1001);
		assertTrue(ZipHelper.unzip(zip, path));
		// skeleton.xml at the package root lists the issue's four pages. Each page's PDF lies
		// beside it as <page id>_pdf.pdf.
		List<Page> pages = PageFactory.parsePages(new String(SolretoStore.readFile(path + "/skeleton.xml")));
		assertEquals(4, pages.size());
		assertTrue(new File(path, pages.get(0).getId() + "_pdf.pdf").isFile());
		assertEquals(2, pages.get(0).getActions().size());
	}
}
