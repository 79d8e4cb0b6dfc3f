/*
 * Supplies cover images for a horizontal list from a private copy of a Teaser list. Each row is a
 * single ImageView, inflated from row_teaser once and kept as the view's tag. getView only starts
 * the ImageLoader request for the cover at that position.
 */
package com.solreto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solbemex.R;
import com.solbemex.SolretoApp;
import com.solreto.content.Teaser;

import java.util.ArrayList;
import java.util.List;

/**
 * Teaser covers for the horizontal strip; each row has a fixed size (see row_teaser).
 */
public class TeaserLazyAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List<Teaser> items = new ArrayList<Teaser>();

	public TeaserLazyAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setItems(List<Teaser> items) {
		// The copy keeps the adapter's count unchanged if the caller later edits its own list
		// without calling setItems.
		this.items = new ArrayList<Teaser>(items);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_teaser, parent, false);
			image = (ImageView) convertView.findViewById(R.id.row_teaser_image);
			// The ImageView itself is the tag, so a row with one child view needs no holder class.
			convertView.setTag(image);
		} else {
			image = (ImageView) convertView.getTag();
		}
		Teaser teaser = items.get(position);
		ImageLoader.getInstance().displayImage(SolretoApp.getUrl(R.string.url_base) + teaser.getCover_url(), image);
		return convertView;
	}
}
