package com.solbemex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.devsmart.android.ui.HorizontalListView;
import com.solbemex.R;
import com.solbemex.ServerTestBase;
import com.solreto.content.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest extends ServerTestBase {

	@Test
	public void loadsTeasersPostsAndBackground() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View news = main.getSupportFragmentManager().findFragmentByTag("android:switcher:2130968695:0").getView();
		final ListView posts = (ListView) news.findViewById(R.id.newslistView);
		final HorizontalListView teasers = (HorizontalListView) news.findViewById(R.id.tipslistview);
		final ImageView background = (ImageView) news.findViewById(R.id.mainimageView);
		waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == 2);
		waitFor("teasers", () -> teasers.getAdapter() != null && teasers.getAdapter().getCount() == 2);
		waitFor("background", () -> background.getDrawable() != null);
		assertEquals("Spring meadows in bloom", ((Post) posts.getAdapter().getItem(0)).getTitle());
		assertNotNull(background.getDrawable());
	}
}
