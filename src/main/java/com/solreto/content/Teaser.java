package com.solreto.content;

/**
 * Holds one teaser from the server. TeaserLazyAdapter reads only cover_url, prefixed with the base
 * url; the other fields are stored as given, with dates kept as text.
 */
public class Teaser {

	private String cover_url;
	private String image_url;
	private String published_at;
	private String updated_at;
	private int magazineId;

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public String getPublished_at() {
		return published_at;
	}

	public void setPublished_at(String published_at) {
		this.published_at = published_at;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public int getMagazineId() {
		return magazineId;
	}

	public void setMagazineId(int magazineId) {
		this.magazineId = magazineId;
	}
}
