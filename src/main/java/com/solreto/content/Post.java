/*
 * Holds one news post as parsed from the server; the news list reads its title, date, short text,
 * author and image. Fields are set one by one through setters and default to null strings and JSON
 * objects and zero ids.
 */
package com.solreto.content;

import org.json.JSONObject;

/**
 * A news post. magazine, publication and page keep the server's JSON objects as given.
 */
public class Post {

	private int id;
	private String title;
	private String author;
	/**
	 * A path relative to the base url; PostsLazyAdapter prefixes the base url before loading the
	 * image.
	 */
	private String image_url;
	/**
	 * Kept as text and never parsed; the adapter shows it as given and treats null or empty as
	 * absent.
	 */
	private String published_at;
	private String short_text;
	private String text;
	private String updated_at;
	/**
	 * The nested JSON is stored next to magazineId, and nothing in this class keeps the two in
	 * step.
	 */
	private JSONObject magazine;
	private int magazineId;
	private JSONObject publication;
	private int publicationId;
	private JSONObject page;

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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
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

	public String getShort_text() {
		return short_text;
	}

	public void setShort_text(String short_text) {
		this.short_text = short_text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	public void setUpdated_at(String updated_at) {
		this.updated_at = updated_at;
	}

	public JSONObject getMagazine() {
		return magazine;
	}

	public void setMagazine(JSONObject magazine) {
		this.magazine = magazine;
	}

	public int getMagazineId() {
		return magazineId;
	}

	public void setMagazineId(int magazineId) {
		this.magazineId = magazineId;
	}

	public JSONObject getPublication() {
		return publication;
	}

	public void setPublication(JSONObject publication) {
		this.publication = publication;
	}

	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}

	public JSONObject getPage() {
		return page;
	}

	public void setPage(JSONObject page) {
		this.page = page;
	}
}
