/*
 * Exercises MainActivity's News tab under Robolectric against ServerTestBase's server. It covers
 * loading teasers, posts and the blurred background, opening a post from either column, and a
 * teaser tap that downloads an issue and opens the gallery. Every test calls start() first, which
 * sets main and news and waits for both lists and the Magazines catalogue and covers.
 * PostActivityTest's static helpers are reused to read the download progress and check the gallery
 * intent.
 */
package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.solbemex.PublicationStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solreto.content.Post;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest extends ServerTestBase {

	private MainActivity main;
	private View news;

	/** Starts the main screen and waits for the News tab's lists and the Magazines tab's catalogue and covers. */
	private void start(final int postsInFirstList) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0").getView();
		final ListView posts = (ListView) news.findViewById(R.id.newslistView);
		final HorizontalListView teasers = (HorizontalListView) news.findViewById(R.id.tipslistview);
		// postsInFirstList is 2 on a normal screen and 1 on a large one, where the second post
		// moves to newslistView2.
		waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == postsInFirstList);
		waitFor("teasers", () -> teasers.getAdapter() != null && teasers.getAdapter().getCount() == 2);
		waitForCatalogueAndCovers();
	}

	@Test
	public void loadsTeasersPostsAndBlurredBackground() throws Exception {
		start(2);
		final ImageView background = (ImageView) news.findViewById(R.id.mainimageView);
		waitFor("background", () -> background.getDrawable() != null);
		ListView posts = (ListView) news.findViewById(R.id.newslistView);
		assertEquals("Spring meadows in bloom", ((Post) posts.getAdapter().getItem(0)).getTitle());
		// The stand-in's post image is one flat colour, which a blur leaves as it is: the background
		// must be the copy that fastblur makes of the download, not the downloaded bitmap itself.
		Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		// getCreatedFromBitmap is set only on a bitmap made from another one, which is how the
		// copy is told from the download.
		assertNotNull("background is the blurred copy", shadowOf(shown).getCreatedFromBitmap());
	}

	@Test
	public void postTapStartsPostActivity() throws Exception {
		start(2);
		ListView posts = (ListView) news.findViewById(R.id.newslistView);
		// Position 1 is Crossing the glacier. The chosen post is handed over through
		// PublicationStore's temp post, which is where the test reads it.
		posts.performItemClick(posts.getAdapter().getView(1, null, posts), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Crossing the glacier", PublicationStore.getTempPost().getTitle());
	}

	@Test
	@Config(qualifiers = "large")
	public void postTapInSecondColumnOnLargeScreen() throws Exception {
		start(1);
		ListView right = (ListView) news.findViewById(R.id.newslistView2);
		assertEquals(1, right.getAdapter().getCount());
		right.performItemClick(right.getAdapter().getView(0, null, right), 0, 0);
		assertEquals(PostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Crossing the glacier", PublicationStore.getTempPost().getTitle());
	}

	@Test
	public void teaserTapDownloadsMagazineAndOpensGallery() throws Exception {
		start(2);
		final HorizontalListView teasers = (HorizontalListView) news.findViewById(R.id.tipslistview);
		// progressText holds the package request until the dialog is read, so the text is seen
		// while the download of 1001 is still under way.
		assertEquals("Downloading \"Spring 2024\" of \"Alpine Monthly\"", PostActivityTest.progressText(
				() -> teasers.performItemClick(teasers.getAdapter().getView(0, null, teasers), 0, 0)));
		final ShadowActivity shadow = shadowOf(main);
		PostActivityTest.springGalleryIntent(shadow);
		// the package and the detail are there: a second tap opens the gallery without the server
		server.stop();
		teasers.performItemClick(teasers.getAdapter().getView(0, null, teasers), 0, 0);
		waitFor("gallery again", () -> shadow.peekNextStartedActivity() != null);
		assertEquals(1001, shadow.getNextStartedActivity().getIntExtra(NewsActivity.KEY_ID, 0));
	}
}
