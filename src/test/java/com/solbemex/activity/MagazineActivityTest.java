package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solbemex.MagazineStore;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solreto.view.BookImage;
import com.solreto.view.BookShelves;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest extends ServerTestBase {

	private MainActivity main;
	private View tab;

	private BookShelves start() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:1").getView();
		final BookShelves shelves = (BookShelves) tab.findViewById(R.id.magazine_others);
		waitFor("shelf", () -> shelves.getChildCount() == 3);
		return shelves;
	}

	private String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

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

	@Test
	public void freeIssueDownloadsWithProgressThenReads() throws Exception {
		start().getChildAt(2).performClick();
		final Button button = (Button) tab.findViewById(R.id.magazine_login);
		assertEquals("Download", button.getText().toString());
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.magazine_download_box).getVisibility());
		waitFor("package", () -> button.getVisibility() == View.VISIBLE);
		assertEquals("Download: 100%", text(R.id.magazine_percent));
		assertEquals("Read", button.getText().toString());
		assertTrue(new File(MagazineStore.getPath(1001), "skeleton.xml").isFile());
		button.performClick();
		final ShadowActivity shadow = shadowOf(main);
		waitFor("gallery", () -> shadow.peekNextStartedActivity() != null);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1001, intent.getIntExtra(MagazineActivity.KEY_ID, 0));
		assertEquals(128, intent.getIntExtra(MagazineActivity.KEY_SUB_ID, 0));
		assertEquals("Spring 2024", intent.getStringExtra(MagazineActivity.KEY_TITLE));
		assertTrue(MagazineStore.get(128, 1001).hasDetail());
	}
}
