/*
 * Holds one page hit. SearchLazyAdapter shows number in the row title, matches as the row text and
 * image as a path under the base url.
 */
package com.solreto.content;

/**
 * A page found by a search. magazineID is the enclosing magazine.
 */
public class SearchItemPage {

	private int number;
	private int id;
	private String matches;
	private String image;
	private int magazineID;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMatches() {
		return matches;
	}

	public void setMatches(String matches) {
		this.matches = matches;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getMagazineID() {
		return magazineID;
	}

	public void setMagazineID(int magazineID) {
		this.magazineID = magazineID;
	}
}
