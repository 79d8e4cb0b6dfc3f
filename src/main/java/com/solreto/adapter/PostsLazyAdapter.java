/*
 * Feeds a ListView with news rows built from a private copy of a Post list. setItems replaces the
 * copy and notifies the list. getView inflates row_post once per recycled view, caches its four
 * child views in a ViewHolder tag, and refills them for the post at that position. Images load
 * through the shared ImageLoader from the base url plus the post's relative image path.
 */
package com.solreto.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solbemex.R;
import com.solbemex.SolretoApp;
import com.solreto.content.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * News rows: image, title, "published_at - short_text" and the author when there is one.
 */
public class PostsLazyAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private List<Post> items = new ArrayList<Post>();

	public PostsLazyAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItems(List<Post> items) {
		// A copy, since the caller clears and refills its lists on reload.
		this.items = new ArrayList<Post>(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across setItems calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// There is one view type, so a non-null convertView is always a row_post view from this
		// adapter and its tag is always a ViewHolder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_post, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.row_post_image);
			holder.title = (TextView) convertView.findViewById(R.id.row_post_title);
			holder.text = (TextView) convertView.findViewById(R.id.row_post_text);
			holder.author = (TextView) convertView.findViewById(R.id.row_post_author);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Post post = items.get(position);
		holder.title.setText(post.getTitle());
		// Without a publish date the short text shows alone, so the row never starts with an empty
		// date and a separator.
		if (TextUtils.isEmpty(post.getPublished_at())) {
			holder.text.setText(post.getShort_text());
		} else {
			holder.text.setText(context.getString(R.string.row_post_text, post.getPublished_at(), post.getShort_text()));
		}
		// Visibility is set in both branches because a recycled row may still carry the state of
		// another post.
		if (TextUtils.isEmpty(post.getAuthor())) {
			holder.author.setVisibility(View.GONE);
		} else {
			holder.author.setVisibility(View.VISIBLE);
			holder.author.setText(post.getAuthor());
		}
		// The ImageView is passed on every bind, recycled or not, so it always receives the image
		// of the current post.
		ImageLoader.getInstance().displayImage(SolretoApp.getUrl(R.string.url_base) + post.getImage_url(), holder.image);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
		TextView text;
		TextView author;
	}
}
