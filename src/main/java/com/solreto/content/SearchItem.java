/*
 * Holds one publication in search results: id, title and image describe it, and magazines is null
 * until setMagazines is called.
 */
package com.solreto.content;

import java.util.List;

/**
 * A publication found by a search, with its matching magazines.
 */
public class SearchItem {

	private int id;
	private String title;
	private String image;
	private List<SearchItemMagazine> magazines;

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

	public List<SearchItemMagazine> getMagazines() {
		return magazines;
	}

	public void setMagazines(List<SearchItemMagazine> magazines) {
		this.magazines = magazines;
	}
}
