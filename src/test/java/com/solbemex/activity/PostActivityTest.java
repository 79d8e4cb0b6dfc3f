/*
 * Opens PostActivity from a post tapped on MainActivity's News tab and checks what it shows and
 * what its read-more button does. A free issue downloads and opens the gallery at the post's page,
 * and a failed download leaves no folder or open file. A paid issue asks a logged-out reader to
 * log in. openPost() does the setup for each test. The static progressText() and
 * springGalleryIntent() are also used by NewsActivityTest, so changing them affects both classes.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solbemex.SolretoStore;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest extends ServerTestBase {

	/** Starts the main screen, waits for its loads and the covers, taps a post and starts the post. */
	private PostActivity openPost(int position) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView posts = (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0")
				.getView().findViewById(R.id.newslistView);
		waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
		waitForCatalogueAndCovers();
		posts.performItemClick(posts.getAdapter().getView(position, null, posts), position, position);
		// Robolectric records the started intent instead of launching it, so the post activity is
		// built from that intent here.
		return Robolectric.buildActivity(PostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Taps, holds the package request (at its cookie look-up) until the progress dialog shows, as
	 * on a slow line, and gives back the dialog's text.
	 */
	static String progressText(Runnable tap) throws Exception {
		// Counted down in finally, so a held request goes on even if the dialog never shows.
		// Otherwise the 20-second await bounds the hold.
		final CountDownLatch shown = new CountDownLatch(1);
		final CookieHandler cookies = CookieHandler.getDefault();
		// The wrapper delays only package.zip look-ups and passes every call to the previous
		// default, which finally restores for later tests.
		CookieHandler.setDefault(new CookieHandler() {
			@Override
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
				try {
					if (uri.getPath().endsWith("package.zip"))
						shown.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// An interrupt becomes an IOException, so the request fails instead of going
					// on unheld.
					throw new IOException(e);
				}
				return cookies.get(uri, headers);
			}

			@Override
			public void put(URI uri, Map<String, List<String>> headers) throws IOException {
				cookies.put(uri, headers);
			}
		});
		try {
			tap.run();
			// A one-element array lets the lambda keep the dialog it found, since a lambda cannot
			// assign a local variable.
			final Dialog[] dialog = new Dialog[1];
			// Waits for a dialog that has the title view, so an earlier dialog without it is not
			// taken.
			waitFor("progress", () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null
					&& dialog[0].findViewById(R.id.titletextView1) != null);
			return ((TextView) dialog[0].findViewById(R.id.titletextView1)).getText().toString();
		} finally {
			shown.countDown();
			CookieHandler.setDefault(cookies);
		}
	}

	/**
	 * Waits for the gallery that Spring 2024's download opens: its package is unzipped, its detail
	 * fetched, and the intent carries its ids and title.
	 */
	static Intent springGalleryIntent(final ShadowActivity shadow) throws Exception {
		waitFor("gallery", () -> shadow.peekNextStartedActivity() != null);
		assertTrue(new File(MagazineStore.getPath(1001), "skeleton.xml").isFile());
		assertTrue(MagazineStore.get(128, 1001).hasDetail());
		// getNextStartedActivity removes the intent it returns, so callers get it only through the
		// return value.
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra(BaseActivity.KEY_ID, 0));
		assertEquals(128, intent.getIntExtra(BaseActivity.KEY_SUB_ID, 0));
		assertEquals("Spring 2024", intent.getStringExtra(BaseActivity.KEY_TITLE));
		return intent;
	}

	private static String text(PostActivity post, int id) {
		return ((TextView) post.findViewById(id)).getText().toString();
	}

	@Test
	public void showsPostAndContinuesReadingAtItsPage() throws Exception {
		final PostActivity post = openPost(0);
		assertNotNull(((ImageView) post.findViewById(R.id.mainimageView)).getDrawable());
		assertEquals("Spring meadows in bloom", text(post, R.id.titletextView1));
		assertEquals("2024-03-02 - Wildflowers bloom early this year.", text(post, R.id.subtitletextView2));
		assertTrue(text(post, R.id.descrtextView3).startsWith("Wildflowers bloom early this year, and the guides"));
		assertEquals("From an issue of Alpine Monthly", text(post, R.id.authortextView1));
		Button button = (Button) post.findViewById(R.id.readmorebutton);
		// Post 0 points at page 2. The button names it, and the gallery intent carries it as
		// PAGE_NR.
		assertEquals("Continue reading on page 2", button.getText().toString());

		assertEquals("Downloading \"Spring 2024\" of \"Alpine Monthly\"", progressText(button::performClick));
		assertEquals(2, springGalleryIntent(shadowOf(post)).getIntExtra("PAGE_NR", 0));
	}

	@Test
	public void failedPackageDownloadLeavesNoPackageFolder() throws Exception {
		PostActivity post = openPost(0);
		// With the server stopped, the read-more tap's package request fails, and the error toast
		// is waited for.
		server.stop();
		post.findViewById(R.id.readmorebutton).performClick();
		waitFor("error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(post.getString(R.string.text_download_error), ShadowToast.getTextOfLatestToast());
		// The issue's folder must not exist at all, not merely be empty.
		assertFalse(new File(MagazineStore.getPath(1001)).exists());
		assertNull(shadowOf(post).getNextStartedActivity());
		// nor is the file the package was to be written to left open
		waitForLoads();
		// Each /proc/self/fd entry is a link to an open file's full path, so the temp file's
		// canonical path is compared with each link target. This relies on a /proc file system, as
		// on Linux.
		String tempFile = new File(SolretoStore.getTempFile()).getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// readLink gives null for a descriptor closed between listing and reading, and null
			// never matches.
			assertFalse(tempFile.equals(String.valueOf(readLink(fd))));
		}
	}

	private static Path readLink(File fd) {
		try {
			return Files.readSymbolicLink(fd.toPath());
		} catch (IOException e) {
			return null; // closed meanwhile
		}
	}

	@Test
	public void paidIssueAfterListRefreshAsksLoggedOutReaderToLogIn() throws Exception {
		PostActivity post = openPost(1);
		assertEquals("Crossing the glacier", text(post, R.id.titletextView1));
		// With setUpdateMgz(true) set on publication 128, the read-more tap on paid issue 1002
		// still ends in the login prompt and stores no package.
		PublicationStore.get(128).setUpdateMgz(true);
		post.findViewById(R.id.readmorebutton).performClick();
		shownDialog(R.string.text_prompt_title);
		assertFalse(MagazineStore.hasPackage(1002));
	}
}
