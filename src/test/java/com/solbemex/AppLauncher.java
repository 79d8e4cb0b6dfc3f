/*
 * Starts MainActivity with Robolectric, waits until the news and magazine tabs have loaded, prints
 * what they show and saves a PNG of the window. The fragments are found by their pager tags and
 * the views inside them by id. The two waitFor calls inherited from ServerTestBase gate the
 * printing on each condition. Everything after the waits relies on the adapters and shelf children
 * being present.
 */
package com.solbemex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.solbemex.activity.MainActivity;
import com.solreto.content.Post;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelves;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -q test-compile exec:exec@start), outside the test run: with the
 * stand-in server up, runs MainActivity through its lifecycle under Robolectric, prints what the
 * screen shows and writes a picture of the window to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends ServerTestBase {

	@Test
	public void start() throws Exception {
		// setup() runs create, start, postCreate, resume and visible, so the fragment views exist
		// by the next line.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// If a tag matches no fragment, findFragmentByTag returns null and the getView call
		// throws.
		View news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0").getView();
		View magazines = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1").getView();
		final ListView posts = (ListView) news.findViewById(R.id.newslistView);
		final HorizontalListView teasers = (HorizontalListView) news.findViewById(R.id.tipslistview);
		final TextView issue = (TextView) magazines.findViewById(R.id.magagine_title);
		final BookShelves shelf = (BookShelves) magazines.findViewById(R.id.magazine_others);
		waitFor("news", () -> posts.getAdapter() != null && teasers.getAdapter() != null);
		// The last shelf child having data is taken as the sign that the shelf is complete.
		waitFor("issues", () -> shelf.getChildCount() > 0 && ((BookImage) shelf.getChildAt(shelf.getChildCount() - 1)).hasData());

		System.out.println("Action bar: " + main.getSupportActionBar().getTitle());
		System.out.println("Tabs: " + main.getViewPager().getAdapter().getPageTitle(0) + " | "
				+ main.getViewPager().getAdapter().getPageTitle(1));
		for (int i = 0; i < posts.getAdapter().getCount(); i++) {
			// getItem is cast to Post, so the news list's adapter must return Post objects.
			System.out.println("News post: " + ((Post) posts.getAdapter().getItem(i)).getTitle());
		}
		System.out.println("News teasers: " + teasers.getAdapter().getCount());
		System.out.println("Magazines, selected issue: " + issue.getText());
		for (int i = 0; i < shelf.getChildCount(); i++) {
			System.out.println("Magazines shelf: " + ((BookImage) shelf.getChildAt(i)).getName());
		}

		View window = main.getWindow().getDecorView();
		// The decor view must already be laid out, because a width or height of zero makes
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/screenshot.png");
		FileOutputStream out = new FileOutputStream(file);
		// The quality of 100 has no effect for PNG, which is lossless.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
