/*
 * Describes one page's number, size and list of actions, and sorts pages by number through
 * compareTo.
 */
package com.solreto.content;

import java.util.ArrayList;
import java.util.List;

/**
 * A magazine page from skeleton.xml. The id is the prefix of its files (id + "_preview.jpg",
 * id + "_thumb.jpg", id + "_pdf.pdf"). Pages sort by number.
 */
public class Page implements Comparable<Page> {

	private String id;
	private int number;
	private int width;
	private int height;
	/**
	 * getActions returns this mutable list itself, so callers add parsed actions to it in place.
	 */
	private List<Action> actions = new ArrayList<Action>();

	public Page(String id, int number, int width, int height) {
		this.id = id;
		this.number = number;
		this.width = width;
		this.height = height;
	}

	public String getId() {
		return id;
	}

	public int getNumber() {
		return number;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<Action> getActions() {
		return actions;
	}

	@Override
	public int compareTo(Page other) {
		// Comparisons instead of number - other.number avoid int overflow; equal numbers give 0,
		// so the stable Collections.sort keeps their input order.
		return number < other.number ? -1 : (number == other.number ? 0 : 1);
	}
}
