/*
 * Drives the reading screen through real downloads. readIntent opens MainActivity, downloads issue
 * 1001 from the server on the Magazines tab and captures the intent that Read starts. Each test
 * then builds GalleryActivity, ImageActivity or SearchActivity from that intent. Robolectric
 * neither draws frames nor runs posted work by itself, so the helpers draw a frame by hand, send
 * raw touch events and poll with waitFor while pages render on their own threads. Several checks
 * read the private fields mImage and mThread by reflection, so renaming those fields breaks these
 * tests.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;
import com.solbemex.MagazineStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solbemex.TempStore;
import com.solbemex.stub.PublisherServer;
import com.solreto.content.Action;
import com.solreto.view.BookShelves;
import com.solreto.view.FileImage;
import com.solreto.view.ImageGallery;
import com.solreto.view.PageImage;
import com.solreto.view.PDFImage;
import com.solreto.view.RawImage;
import com.solreto.view.ThumbImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest extends ServerTestBase {

	/** Downloads Spring 2024 on the Magazines tab and taps Read: the intent the app starts the gallery with. */
	private Intent readIntent() throws Exception {
		// setup runs create, start and resume, which starts the catalogue load for the tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tag names the pager's second page and is used as it stands.
		View tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1").getView();
		final BookShelves shelves = (BookShelves) tab.findViewById(R.id.magazine_others);
		// The shelf shows the three issues of publication 128.
		waitFor("shelf", () -> shelves.getChildCount() == 3);
		waitForLoads(); // a second load of the list would select the first issue again
		// Shelf child 2 is issue 1001, the one whose package is waited for below.
		shelves.getChildAt(2).performClick();
		final Button button = (Button) tab.findViewById(R.id.magazine_login);
		// The first click starts the package download. The button comes back visible once the
		// package is there, and a second click opens the reader.
		button.performClick();
		waitFor("package", () -> MagazineStore.hasPackage(1001) && button.getVisibility() == View.VISIBLE);
		button.performClick();
		final ShadowActivity shadow = shadowOf(main);
		waitFor("gallery intent", () -> shadow.peekNextStartedActivity() != null);
		// getNextStartedActivity takes the intent off the queue, so later peeks see only
		// activities started after this.
		return shadow.getNextStartedActivity();
	}

	private static void setMemoryClass(int mb) {
		Context app = RuntimeEnvironment.getApplication();
		// GalleryActivity chooses its page kind from this value, as pageKindFollowsMemoryClass
		// shows.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(mb);
	}

	private static ImageGallery pages(Activity activity) {
		return (ImageGallery) activity.findViewById(R.id.gallery_image);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart form a tap with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static boolean rendered(View page) {
		Bitmap image = ReflectionHelpers.getField(page, "mImage");
		// A bitmap wider than the preview means the full page has replaced the preview.
		return image != null && image.getWidth() > 120; // the preview JPEGs are 120 px wide
	}

	/** Robolectric draws no frames by itself: draws one, as the screen would, so the pages fit their images. */
	private static void drawFrame(Activity activity) {
		View screenView = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view, so a layout must have run first.
		screenView.draw(new Canvas(Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Shows screen, then taps where skeleton.xml puts an element (xpos, ypos on a 600x800 page). */
	private static Intent tapIcon(Activity activity, int screen, int xpos, int ypos) throws Exception {
		final ImageGallery pages = pages(activity);
		pages.setCurrentScreen(screen);
		final View page = pages.getChildAt(screen);
		waitFor("page " + screen, () -> rendered(page));
		drawFrame(activity);
		// The 600x800 page is scaled by the smaller of the two ratios and centred. For a 480x800
		// gallery, s is 0.8 and the page is drawn 640 px tall, with 80 px above it. xpos 40 and
		// ypos 420 then land at x 49.6 and y 80 + 442 × 0.8 = 433.6.
		float s = Math.min(pages.getWidth() / 600f, pages.getHeight() / 800f);
		tap(pages, (pages.getWidth() - 600 * s) / 2 + (22 + xpos) * s, (pages.getHeight() - 800 * s) / 2 + (22 + ypos) * s);
		final ShadowActivity shadow = shadowOf(activity);
		waitFor("intent", () -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	@Test
	public void showsSkeletonPagesAndTogglesNavigator() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get();
		assertEquals("Spring 2024", gallery.getSupportActionBar().getTitle());
		ImageGallery pages = pages(gallery);
		// The skeleton lists four pages, and the last one is a FileImage. No thumbnails are made
		// on a normal-size screen.
		assertEquals(4, pages.getChildCount());
		assertTrue(pages.getChildAt(3) instanceof FileImage);
		assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.gallery_thumb)).getChildCount());

		View navigator = gallery.findViewById(R.id.gallery_navigator);
		assertEquals(View.GONE, navigator.getVisibility());
		// A tap near the top-left corner shows the navigator.
		tap(pages, 10, 10);
		assertEquals(View.VISIBLE, navigator.getVisibility());
		MenuBuilder menu = new MenuBuilder(gallery);
		gallery.onCreateOptionsMenu(menu);
		// Item 90 is visible while the navigator shows, and selecting it hides the navigator
		// again.
		assertTrue(menu.findItem(90).isVisible());
		gallery.onOptionsItemSelected(menu.findItem(90));
		assertEquals(View.GONE, navigator.getVisibility());
	}

	@Test
	public void pageKindFollowsMemoryClass() throws Exception {
		Intent intent = readIntent();
		// Below a memory class of 32 the pages are FileImage; from 32 up they are PDFImage, which
		// then renders beyond its preview.
		setMemoryClass(31);
		assertTrue(pages(Robolectric.buildActivity(GalleryActivity.class, intent).setup().get()).getChildAt(0) instanceof FileImage);
		setMemoryClass(32);
		final ImageGallery pages = pages(Robolectric.buildActivity(GalleryActivity.class, intent).setup().get());
		assertTrue(pages.getChildAt(0) instanceof PDFImage);
		waitFor("pdf page", () -> rendered(pages.getChildAt(0)));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void largeScreenThumbnailsAndSections() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get();
		ViewGroup thumbs = (ViewGroup) gallery.findViewById(R.id.gallery_thumb);
		assertEquals(4, thumbs.getChildCount());
		// Each thumbnail holds its screen index, and clicking it moves the gallery there.
		assertEquals(3, ((ThumbImage) thumbs.getChildAt(3)).getScreen());
		thumbs.getChildAt(3).performClick();
		assertEquals(3, pages(gallery).getCurrentScreen());

		ViewGroup sections = (ViewGroup) gallery.findViewById(R.id.gallery_section);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_section_holder).getVisibility());
		assertEquals(2, sections.getChildCount());
		Button features = (Button) sections.getChildAt(1);
		assertEquals("Features", features.getText().toString());
		// four thumbnails fit any large screen: a narrow strip lets the section tap scroll
		View holder = gallery.findViewById(R.id.gallery_thumb_holder);
		// Narrowing the strip to 150 px, showing the navigator and idling the looper give the
		// holder its new width before the click.
		holder.getLayoutParams().width = 150;
		gallery.findViewById(R.id.gallery_navigator).setVisibility(View.VISIBLE);
		holder.requestLayout();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		features.performClick();
		// The second section starts at the third thumbnail, so tapping it scrolls the strip to
		// that thumbnail's left edge.
		assertEquals(thumbs.getChildAt(2).getLeft(), holder.getScrollX());
	}

	@Test
	public void turnedScreenBringsZoomedFirstPageBackIntoView() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get();
		drawFrame(gallery);
		ImageGallery pages = pages(gallery);
		PageImage first = (PageImage) pages.getChildAt(0);
		int w = pages.getWidth(), h = pages.getHeight();
		// onScale returns true because the page has an image. The new layout makes the zoomed page
		// wider than the gallery, so it can be scrolled.
		assertTrue(first.onScale(1.5f));
		first.requestLayout();
		measure(pages, w, h);
		pages.scrollTo(first.getWidth() - w, 0); // to the zoomed page's right edge
		assertTrue(pages.getScrollX() > 0);
		// Swapping width and height stands for a turned screen; the gallery must then scroll back
		// to 0.
		measure(pages, h, w);
		assertEquals(0, pages.getScrollX());
	}

	private static void measure(View v, int w, int h) {
		// EXACTLY specs followed by a layout at 0,0 size the view the way a parent would.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	@Test
	public void pdfPageLeftWhileRenderingRendersAgainOnReturn() throws Exception {
		// With 64 the pages are PDFImage, which this test needs.
		setMemoryClass(64);
		// Only the package download matters here, so the intent is not used.
		readIntent();
		// The page's PDF and preview lie in the issue folder under the page id 100101.
		String path = MagazineStore.getPath(1001) + "/100101";
		final PDFImage page = new PDFImage(RuntimeEnvironment.getApplication(), path + "_pdf.pdf", path + "_preview.jpg");
		page.measure(600, 800); // as ImageGallery measures its pages
		page.layout(0, 0, 600, 800);
		// PREPARE and then ACTIVE starts the render thread kept in mThread.
		page.setMode(PageImage.MODE_PREPARE);
		final Thread leave = new Thread(() -> page.setMode(PageImage.MODE_INACTIVE));
		// the render swaps its bitmap in under the shown bitmap's lock: hold it there while the page is left
		synchronized ((Bitmap) ReflectionHelpers.getField(page, "mImage")) {
			page.setMode(PageImage.MODE_ACTIVE);
			final Thread render = ReflectionHelpers.getField(page, "mThread");
			// Waits until the render thread is blocked in assignImage on the held lock.
			waitFor("render", () -> render.getState() == Thread.State.BLOCKED
					&& Arrays.stream(render.getStackTrace()).anyMatch(f -> f.getMethodName().equals("assignImage")));
			leave.start();
			// The leave thread runs setMode(MODE_INACTIVE) and is waited for until it has ended or
			// sits in join on the render thread. Leaving the synchronized block then lets both
			// finish.
			waitFor("leave", () -> !leave.isAlive() || Arrays.stream(leave.getStackTrace()).anyMatch(f -> f.getMethodName().equals("join")));
		}
		leave.join();
		// Leaving must drop the rendered bitmap. PREPARE and ACTIVE afterwards must start a fresh
		// render that completes.
		assertNull(ReflectionHelpers.getField(page, "mImage"));
		page.setMode(PageImage.MODE_PREPARE);
		page.setMode(PageImage.MODE_ACTIVE);
		waitFor("page rendered again", () -> rendered(page));
	}

	@Test
	public void opensAtPageNr() throws Exception {
		Intent intent = readIntent();
		// PAGE_NR counts from 1. The gallery opens on screen 0 behind a progress dialog, then
		// moves to screen 2 and closes the dialog.
		intent.putExtra("PAGE_NR", 3);
		final ImageGallery pages = pages(Robolectric.buildActivity(GalleryActivity.class, intent).setup().get());
		assertEquals(0, pages.getCurrentScreen());
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals("Going to page 3…", shadowOf((ProgressDialog) wait).getMessage().toString());
		waitFor("page 3", () -> pages.getCurrentScreen() == 2 && !wait.isShowing());
	}

	@Test
	public void pageIconsOpenTheirTargets() throws Exception {
		setMemoryClass(64);
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get();
		String base = gallery.getString(R.string.url_base);

		// Each position is where the skeleton puts an element. The first one opens ImageActivity
		// with its Action parcel, holding two image links, under KEY_CONTENT.
		Intent intent = tapIcon(gallery, 0, 40, 420);
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		Action action = intent.getParcelableExtra(BaseActivity.KEY_CONTENT);
		assertEquals(Arrays.asList("files/gallery1.jpg", "files/gallery2.jpg"), action.getLinks());

		intent = tapIcon(gallery, 0, 40, 700);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Relative links are resolved against url_base.
		assertEquals(base + "files/link.html", intent.getDataString());

		intent = tapIcon(gallery, 1, 60, 300);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The document link is first downloaded and then offered as an application/pdf file. Its
		// bytes must equal the server's data file.
		assertEquals("application/pdf", intent.getType());
		assertArrayEquals(Files.readAllBytes(new File(PublisherServer.DEFAULT_DATA, "files/doc.pdf").toPath()),
				Files.readAllBytes(new File(intent.getData().getPath()).toPath()));

		intent = tapIcon(gallery, 1, 60, 650);
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		// The mail element starts ACTION_SEND with the recipient as a string array.
		assertArrayEquals(new String[] {"editor@alpine-monthly.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));

		intent = tapIcon(gallery, 2, 80, 200);
		// Video and audio links open with wildcard types on their resolved URLs.
		assertEquals("video/*", intent.getType());
		assertEquals(base + "files/video.mp4", intent.getDataString());
		intent = tapIcon(gallery, 2, 80, 560);
		assertEquals("audio/*", intent.getType());
		assertEquals(base + "files/audio.mp3", intent.getDataString());
	}

	@Test
	public void imageActivityShowsDownloadedImages() throws Exception {
		setMemoryClass(64);
		Intent intent = tapIcon(Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get(), 0, 40, 420);
		final ImageGallery images = pages(Robolectric.buildActivity(ImageActivity.class, intent).setup().get());
		assertEquals(2, images.getChildCount());
		// TempStore keys each download by the hashCode of its link, so the second image's file is
		// looked up under that key.
		final int id = "files/gallery2.jpg".hashCode();
		waitFor("images", () -> TempStore.hasFile(id) && ReflectionHelpers.getField(images.getChildAt(0), "mImage") != null);
		assertArrayEquals(Files.readAllBytes(new File(PublisherServer.DEFAULT_DATA, "files/gallery2.jpg").toPath()),
				TempStore.getFile(id));
	}

	@Test
	public void pagesWithoutImageIgnorePinchAndUnreadableFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Pages with no image refuse a pinch: onScale returns false for a RawImage and for a
		// FileImage still waiting for its file.
		assertFalse(new RawImage(context).onScale(1.5f));
		FileImage page = new FileImage(context, null); // as ImageActivity's pages wait for their downloads
		assertFalse(page.onScale(1.5f));

		File image = new File(context.getFilesDir(), "image.png");
		FileOutputStream out = new FileOutputStream(image);
		// A real 60x80 PNG is written so that the page has something to decode.
		Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		page.setImageFile(image.getPath());
		page.setMode(PageImage.MODE_ACTIVE);
		page.measure(600, 800);
		// With a readable file, an active and measured page accepts the zoom.
		assertTrue(page.onScale(1.5f));
		ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does: no bitmap from no image
		page.setImageFile(new File(context.getFilesDir(), "missing.png").getPath());
		// A missing file gives no bitmap, so the page refuses the zoom again.
		assertFalse(page.onScale(1.5f));
	}

	@Test
	public void searchResultMovesGalleryToPage() throws Exception {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, readIntent()).setup().get();
		MenuBuilder menu = new MenuBuilder(gallery);
		gallery.onCreateOptionsMenu(menu);
		MenuItem item = null;
		// The search item is found by its title, the pref_search string.
		for (int i = 0; i < menu.size(); i++) {
			if (gallery.getString(R.string.pref_search).equals(menu.getItem(i).getTitle())) item = menu.getItem(i);
		}
		gallery.onOptionsItemSelected(item);
		EditText field = (EditText) item.getActionView();
		field.setText("hut");
		// Enter in the field starts SearchActivity with the term, location 2, publication 128 and
		// issue 1001.
		assertTrue(field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		Intent started = shadowOf(gallery).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("hut", started.getStringExtra("SEARCHITEM"));
		assertEquals(2, started.getIntExtra("LOCATION", -1));
		assertEquals(128, started.getIntExtra(BaseActivity.KEY_ID, -1));
		assertEquals(1001, started.getIntExtra(BaseActivity.KEY_SUB_ID, -1));

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		final ListView list = (ListView) search.findViewById(R.id.resultlistView);
		waitFor("results", () -> list.getAdapter() != null);
		// The search runs against the server and finds one hit.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// A click on the hit finishes SearchActivity with RESULT_OK and page number 3.
		assertTrue(search.isFinishing());
		ShadowActivity result = shadowOf(search);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals(3, result.getResultIntent().getIntExtra("pagenr", 0));

		// Handing the result back to the gallery moves it to screen 2, which is page 3.
		shadowOf(gallery).receiveResult(started, result.getResultCode(), result.getResultIntent());
		final ImageGallery pages = pages(gallery);
		waitFor("page 3", () -> pages.getCurrentScreen() == 2);
	}
}
