/*
 * Holds one magazine in search results. SearchLazyAdapter shows it directly as an item row, using
 * its title and image, and formats counts into the row_search_counts string; pages is null until
 * set.
 */
package com.solreto.content;

import java.util.List;

/**
 * A magazine found by a search, with its matching pages. pubID is the enclosing publication.
 */
public class SearchItemMagazine {

	private int counts;
	private int id;
	private String title;
	private String image;
	private List<SearchItemPage> pages;
	private int pubID;

	public int getCounts() {
		return counts;
	}

	public void setCounts(int counts) {
		this.counts = counts;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<SearchItemPage> getPages() {
		return pages;
	}

	public void setPages(List<SearchItemPage> pages) {
		this.pages = pages;
	}

	public int getPubID() {
		return pubID;
	}

	public void setPubID(int pubID) {
		this.pubID = pubID;
	}
}
