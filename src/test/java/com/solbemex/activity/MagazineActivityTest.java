/*
 * Drives the Magazines tab of MainActivity under Robolectric against ServerTestBase's server. It
 * checks shelf order and selection, free and paid downloads, the login and purchase dialogs,
 * content-version prompts, a failed cover, the refresh menu item and BookShelf's drawing geometry.
 * Most tests begin with start(), which builds the activity, sets the controller, main and tab
 * fields that text(), button() and restart() depend on, and waits for a full shelf. Dialogs are
 * found by title through shownDialog and answered through click(), which idles the main looper so
 * each answer is handled before the next assert.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.solbemex.AccountStore;
import com.solbemex.MagazineStore;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.SolretoApp;
import com.solbemex.StoresAndAdapterTest;
import com.solbemex.ServerTestBase;
import com.solreto.content.ContentFactory;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelf;
import com.solreto.view.BookShelves;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * server, waitFor, waitForLoads, waitForCatalogueAndCovers and shownDialog are inherited from
 * ServerTestBase, since nothing in this class declares them.
 */
@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest extends ServerTestBase {

	/**
	 * Kept by start() so that restart() can pause, stop and destroy the same activity before a new
	 * one is built.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * Root view of the Magazines tab fragment. text() and button() search it, so it must be set by
	 * start() or by the test itself before they are called.
	 */
	private View tab;

	/**
	 * Finds the Magazines fragment by the tag FragmentPagerAdapter gives page 1 and returns its
	 * shelf once it holds all three issues, 1001 to 1003.
	 */
	private BookShelves start() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1").getView();
		final BookShelves shelves = (BookShelves) tab.findViewById(R.id.magazine_others);
		// Tests index children 0 and 2 directly, so a shelf still being filled would make those
		// positions point at the wrong books or at nothing.
		waitFor("shelf", () -> shelves.getChildCount() == 3);
		waitForLoads(); // a second load of the list would select the first issue again
		return shelves;
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/**
	 * Issue 1003, Autumn 2024, is selected at first and sits leftmost, while 1001 sits third. The
	 * click comes only after book 1001 has thumbnail data and a stored cover, so the title and
	 * description change is checked on a fully loaded book.
	 */
	@Test
	public void shelfShowsNewestFirstAndSelectsTappedIssue() throws Exception {
		final BookShelves shelves = start();
		assertEquals("Autumn 2024", text(R.id.magagine_title));
		assertEquals(1003, shelves.getChildAt(0).getId());
		assertEquals(1001, shelves.getChildAt(2).getId());
		waitFor("thumbs", () -> ((BookImage) shelves.getChildAt(2)).hasData() && MagazineStore.hasThumb(1001));
		waitFor("cover", () -> MagazineStore.hasImage(1001));
		shelves.getChildAt(2).performClick();
		assertEquals("Spring 2024", text(R.id.magagine_title));
		assertTrue(text(R.id.magazine_description).startsWith("Meadows"));
	}

	/**
	 * Free issue 1001: Download hides the button and shows the download box until the package is
	 * in.
	 */
	@Test
	public void freeIssueDownloadsWithProgressThenReads() throws Exception {
		start().getChildAt(2).performClick();
		final Button button = (Button) tab.findViewById(R.id.magazine_login);
		assertEquals("Download", button.getText().toString());
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.magazine_download_box).getVisibility());
		// The button coming back is the sign the download ended, so the percent text and the Read
		// label are read only after it.
		waitFor("package", () -> button.getVisibility() == View.VISIBLE);
		assertEquals("Download: 100%", text(R.id.magazine_percent));
		assertEquals("Read", button.getText().toString());
		// skeleton.xml inside the issue's folder shows the package was unpacked, not just
		// downloaded.
		assertTrue(new File(MagazineStore.getPath(1001), "skeleton.xml").isFile());
		button.performClick();
		final ShadowActivity shadow = shadowOf(main);
		// Read starts the gallery only after the issue's detail is in, which the last assert
		// checks, so the intent is waited for.
		waitFor("gallery", () -> shadow.peekNextStartedActivity() != null);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra(MagazineActivity.KEY_ID, 0));
		assertEquals(128, intent.getIntExtra(MagazineActivity.KEY_SUB_ID, 0));
		assertEquals("Spring 2024", intent.getStringExtra(MagazineActivity.KEY_TITLE));
		assertTrue(MagazineStore.get(128, 1001).hasDetail());
	}

	@Test
	public void publicationWithoutIssuesYetShowsNoneAndDownloadWaits() throws Exception {
		// Seeds PublicationStore from the server's publications list before the activity exists,
		// so the tab opens on a publication with no issues loaded.
		PublicationStore.update(ContentFactory.getPublications(StoresAndAdapterTest.fetch(SolretoApp.getUrl(R.string.url_publications))));
		// The controller field stays unset here, so restart() cannot follow in this test.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1").getView();
		waitForLoads();
		assertEquals(0, ((BookShelves) tab.findViewById(R.id.magazine_others)).getChildCount());
		// With an empty shelf there is no issue to fetch: the tap leaves the button visible
		// instead of hiding it for a download.
		button().performClick();
		assertEquals(View.VISIBLE, button().getVisibility());
	}

	@Test
	public void failedCoverDownloadLeavesTheBookAsItIs() throws Exception {
		StoresAndAdapterTest.loadCatalogue();
		// Points issue 1003's cover at a file the server does not serve, so its download fails
		// while 1002's succeeds and 1003 stays selected.
		MagazineStore.get(128, 1003).setImage("files/missing.jpg");
		start();
		assertFalse(MagazineStore.hasImage(1003));
		assertTrue(MagazineStore.hasImage(1002));
		assertEquals("Autumn 2024", text(R.id.magagine_title));
	}

	@Test
	public void bookFitsItsSlotAndTurnsWithinIt() throws Exception {
		// Built with no attributes, then given a 100 by 200 PNG and measured and laid out exactly
		// at 600 by 400.
		BookShelf book = new BookShelf(RuntimeEnvironment.getApplication(), null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		book.setBookImage(png.toByteArray());
		book.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		book.layout(0, 0, 600, 400);
		Canvas canvas = new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
		book.draw(canvas);
		Rect rect = ReflectionHelpers.getField(book, "bRect");
		// bRect is the rectangle the book is drawn in and mRealHeight its drawn height. A 100 by
		// 200 image scaled to height h is h/2 wide, for example 200 for h = 400, which is narrower
		// than the 600-pixel slot.
		int height = ReflectionHelpers.getField(book, "mRealHeight");
		// a book narrower than its slot keeps its width, centred
		assertEquals(Math.round(height * 100 / 200f), rect.width());

		// as a new image starts turning in, the old one covers the book's rectangle
		ReflectionHelpers.setField(book, "mTime", 0f);
		// Drawing again with mTime at 0 sets mMatrix for the first moment of the turn.
		book.draw(canvas);
		// Maps the old image's corners (0,0) and (100,200) through mMatrix. Within one pixel they
		// must land on bRect's corners.
		float[] corners = {0, 0, 100, 200};
		((Matrix) ReflectionHelpers.getField(book, "mMatrix")).mapPoints(corners);
		assertArrayEquals(new float[] {rect.left, rect.top, rect.right, rect.bottom}, corners, 1f);
	}

	/** Closes the screen and opens it again: the cached shelf shows at once, checkUpdate runs. */
	private BookShelves restart() throws Exception {
		// Lifecycle steps run in order so the old activity and its fragments end before start()
		// builds a fresh activity over the same stored data.
		controller.pause().stop().destroy();
		return start();
	}

	private Button button() {
		return (Button) tab.findViewById(R.id.magazine_login);
	}

	/**
	 * Idling the main looper runs what the button click posted, so the next dialog or store change
	 * is in place when the caller looks.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps Download on the paid newest issue while logged out and logs in through prompt and login dialog. */
	private AlertDialog logInAtDownload(String password) throws Exception {
		start();
		assertEquals("Autumn 2024", text(R.id.magagine_title));
		button().performClick();
		// Logged out, Download on a paid issue first shows a prompt, and only its positive button
		// opens the login dialog.
		click(shownDialog(R.string.text_prompt_title), AlertDialog.BUTTON_POSITIVE);
		AlertDialog login = shownDialog(R.string.text_login_title);
		((EditText) login.findViewById(R.id.login_username)).setText("anna");
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		click(login, AlertDialog.BUTTON_POSITIVE);
		// Returned open so callers can type other passwords and read its message view.
		return login;
	}

	@Test
	public void paidIssueLogsInThenRefusedPurchaseOpensEditorSite() throws Exception {
		server.addUser("anna", "secret", "anna@example.org");
		final AlertDialog login = logInAtDownload("");
		final TextView message = (TextView) login.findViewById(R.id.login_message);
		// An empty password keeps the dialog open with no message at all.
		assertTrue(login.isShowing());
		assertEquals("", message.getText().toString());

		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		click(login, AlertDialog.BUTTON_POSITIVE);
		// The wrong password's error is set only after a round trip, so the message is waited for
		// before comparing it with text_login_error.
		waitFor("error", () -> message.getText().length() > 0);
		assertEquals(main.getString(R.string.text_login_error), message.getText().toString());
		assertTrue(login.isShowing());
		assertFalse(AccountStore.isLoggedIn());

		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		click(login, AlertDialog.BUTTON_POSITIVE);
		// The right password without an entitlement leads to the purchase dialog. Its positive
		// button starts an ACTION_VIEW of url_base plus files/store.html, and no package is
		// fetched.
		click(shownDialog(R.string.text_purchase_title), AlertDialog.BUTTON_POSITIVE);
		assertFalse(login.isShowing());
		assertEquals("anna", AccountStore.getUser().getLogin());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(main.getString(R.string.url_base) + "files/store.html", intent.getDataString());
		assertFalse(MagazineStore.hasPackage(1003));
	}

	@Test
	public void paidIssueWithEntitlementDownloadsAfterLogin() throws Exception {
		// With an entitlement for 1003, the same login goes straight on to download: the dialog
		// closes and the button returns as Read once the package is stored.
		server.addUser("anna", "secret", "anna@example.org");
		server.grantEntitlement("anna", 1003);
		final AlertDialog login = logInAtDownload("secret");
		waitFor("package", () -> MagazineStore.hasPackage(1003) && button().getVisibility() == View.VISIBLE);
		assertFalse(login.isShowing());
		assertTrue(AccountStore.isLoggedIn());
		assertEquals("Read", button().getText().toString());
	}

	/** Downloads the free issue, raises its content version on the server, reopens the screen and selects it. */
	private AlertDialog versionDialogOfUpdatedIssue() throws Exception {
		start().getChildAt(2).performClick();
		button().performClick();
		waitFor("package", () -> MagazineStore.hasPackage(1001) && button().getVisibility() == View.VISIBLE);
		// Only the server's version rises to 2 after version 1 is stored, so the update check
		// during restart() finds it newer.
		server.setContentVersion(1001, 2);
		BookShelves shelves = restart();
		// getConfirm of 1 marks a pending prompt and getNewVersion holds the server's 2, while
		// getContentVersion stays 1 until the issue is downloaded again.
		waitFor("update flag", () -> MagazineStore.get(128, 1001).getConfirm() == 1);
		assertEquals(2, MagazineStore.get(128, 1001).getNewVersion());
		shelves.getChildAt(2).performClick();
		AlertDialog version = shownDialog(R.string.text_version_title);
		assertEquals("A new version of Spring 2024 is available. Download it now?",
				((TextView) version.findViewById(R.id.version_message)).getText().toString());
		return version;
	}

	@Test
	public void contentUpdateUpgradeDownloadsAgain() throws Exception {
		click(versionDialogOfUpdatedIssue(), AlertDialog.BUTTON_POSITIVE);
		// Accepting hides the button as a fresh download starts. Completion shows as content
		// version 2 with the button back, and confirm reset to 0.
		assertEquals(View.GONE, button().getVisibility());
		waitFor("new content", () -> MagazineStore.get(128, 1001).getContentVersion() == 2
				&& button().getVisibility() == View.VISIBLE);
		assertEquals(0, MagazineStore.get(128, 1001).getConfirm());
		assertTrue(MagazineStore.hasPackage(1001));
		assertEquals("Read", button().getText().toString());
	}

	@Test
	public void contentUpdateCancelWithBoxTickedStopsAsking() throws Exception {
		AlertDialog version = versionDialogOfUpdatedIssue();
		// Ticking version_dismiss before the negative button clears confirm to 0 while keeping
		// content version 1, so the prompt is not shown again.
		version.findViewById(R.id.version_dismiss).performClick();
		click(version, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(version.isShowing());
		assertEquals(0, MagazineStore.get(128, 1001).getConfirm());
		assertEquals(1, MagazineStore.get(128, 1001).getContentVersion());
		// selecting the issue again asks no more
		BookShelves shelves = (BookShelves) tab.findViewById(R.id.magazine_others);
		int shown = ShadowDialog.getShownDialogs().size();
		// Selecting issue 1003 first makes the tap on 1001 a new selection, which is when the
		// prompt would appear, and the dialog count must stay unchanged.
		shelves.getChildAt(0).performClick();
		shelves.getChildAt(2).performClick();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void refreshFindsTheNewsTabWhateverIdThePagerHas() throws Exception {
		// This local controller hides the field, so restart() does not apply in this test.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// The id is set after create() but before start(), and the News fragment is found by a tag
		// built from it, so the refresh item must locate the tab by the pager's actual id.
		int pagerId = View.generateViewId(); // as a rebuild of the resources may number the pager anew
		controller.get().getViewPager().setId(pagerId);
		main = controller.start().postCreate(null).resume().visible().get();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		View news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":0").getView();
		final ListView posts = (ListView) news.findViewById(R.id.newslistView);
		waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
		final Object before = posts.getAdapter();
		// Menu item 1 is refresh. A reload counts only when a new adapter object replaces the old
		// one while still holding two posts.
		main.onOptionsItemSelected(menu.findItem(1));
		waitFor("posts again", () -> posts.getAdapter() != before && posts.getAdapter().getCount() == 2);
	}

	@Test
	public void refreshReloadsTheTabShown() throws Exception {
		start();
		// restart() follows start() so the refresh is tried on a screen opened over stored data.
		final BookShelves shelves = restart();
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		com.actionbarsherlock.view.MenuItem refresh = menu.findItem(1);

		View news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0").getView();
		final ListView posts = (ListView) news.findViewById(R.id.newslistView);
		waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
		final Object before = posts.getAdapter();
		main.onOptionsItemSelected(refresh);
		waitFor("posts again", () -> posts.getAdapter() != before && posts.getAdapter().getCount() == 2);

		// the server's publication is newer than the cached one, so the reload refetches the issues
		main.getViewPager().setCurrentItem(1);
		// Cached version 2 against the server's 3, which the assert below reads back after the
		// refetch.
		PublicationStore.get(128).setVersion(2);
		final View first = shelves.getChildAt(0);
		main.onOptionsItemSelected(refresh);
		// A different first child object shows the shelf was rebuilt, not kept, while 1003 still
		// leads it.
		waitFor("shelf again", () -> shelves.getChildCount() == 3 && shelves.getChildAt(0) != first);
		assertEquals(3, PublicationStore.get(128).getVersion());
		assertEquals(1003, shelves.getChildAt(0).getId());
	}
}
