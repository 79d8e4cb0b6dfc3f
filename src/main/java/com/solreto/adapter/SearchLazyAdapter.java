/*
 * Flattens search results into one list of header rows and item rows. The screen calls
 * addSeparatorItem and addItem in display order, and these only record row markers. setItems
 * supplies the objects that the item rows point to: the k-th addItem call maps to element k, so
 * items needs at least as many elements as addItem calls before the rows are drawn.
 * getItemViewType and getViewTypeCount let the ListView recycle headers and items separately, and
 * headers are disabled so they cannot be clicked.
 */
package com.solreto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solbemex.R;
import com.solbemex.SolretoApp;
import com.solreto.content.SearchItemMagazine;
import com.solreto.content.SearchItemPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Search results: header rows and item rows in the order they were added. The k-th item row
 * shows element k of the list given to setItems.
 */
public class SearchLazyAdapter extends BaseAdapter {

	/**
	 * The values are 0 and 1 because getItemViewType results must lie between 0 and
	 * getViewTypeCount() - 1.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_HEADER = 1;

	/** Filled by the screen; the adapter keeps its own record of the header rows. */
	public final Set<Integer> separators = new TreeSet<Integer>();

	private final Context context;
	private final LayoutInflater inflater;
	// A header row holds its title (String), an item row its index in items (Integer).
	private final List<Object> rows = new ArrayList<Object>();
	private List<Object> items = new ArrayList<Object>();
	/**
	 * Counts addItem calls and is never reset, so item indices keep growing for the life of the
	 * adapter.
	 */
	private int itemRows = 0;

	// The scope and the search text are not needed for the rows: the element's class decides.
	public SearchLazyAdapter(Context context, int location, String searchText) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void addSeparatorItem(String title) {
		rows.add(title);
		notifyDataSetChanged();
	}

	public void addItem() {
		// Example: addSeparatorItem("A"), addItem(), addItem() gives rows ["A", 0, 1]; position 2
		// then shows items.get(1).
		rows.add(Integer.valueOf(itemRows++));
		notifyDataSetChanged();
	}

	public void setItems(List<Object> items) {
		this.items = new ArrayList<Object>(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		Object row = rows.get(position);
		// A header position returns its title String, so callers get either a String or an element
		// of items.
		if (row instanceof String) {
			return row;
		}
		return items.get(((Integer) row).intValue());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return (rows.get(position) instanceof String) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because header rows are disabled; the ListView then asks isEnabled for each
		// position.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_search_header, parent, false);
				// The header view keeps its title TextView as the tag, while item rows keep a
				// ViewHolder; the separate view types stop one from being recycled as the other.
				convertView.setTag(convertView.findViewById(R.id.row_search_header_title));
			}
			((TextView) convertView.getTag()).setText((String) rows.get(position));
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_search_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.row_search_item_image);
			holder.title = (TextView) convertView.findViewById(R.id.row_search_item_title);
			holder.text = (TextView) convertView.findViewById(R.id.row_search_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Any element that is not a SearchItemPage is cast to SearchItemMagazine, so items may
		// hold only these two classes.
		Object item = getItem(position);
		String image;
		if (item instanceof SearchItemPage) {
			SearchItemPage page = (SearchItemPage) item;
			// The page number is formatted into the row_search_page string resource.
			holder.title.setText(context.getString(R.string.row_search_page, page.getNumber()));
			holder.text.setText(page.getMatches());
			image = page.getImage();
		} else {
			SearchItemMagazine magazine = (SearchItemMagazine) item;
			holder.title.setText(magazine.getTitle());
			holder.text.setText(context.getString(R.string.row_search_counts, magazine.getCounts()));
			image = magazine.getImage();
		}
		ImageLoader.getInstance().displayImage(SolretoApp.getUrl(R.string.url_base) + image, holder.image);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
		TextView text;
	}
}
