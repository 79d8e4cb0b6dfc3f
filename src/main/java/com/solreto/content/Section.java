/*
 * Holds a section name with its first and last page; the setters accept any values, with no check
 * on their order.
 */
package com.solreto.content;

/**
 * A named range of magazine pages (1-based page numbers).
 */
public class Section {

	private String name;
	private int fromPage;
	private int toPage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFromPage() {
		return fromPage;
	}

	public void setFromPage(int fromPage) {
		this.fromPage = fromPage;
	}

	public int getToPage() {
		return toPage;
	}

	public void setToPage(int toPage) {
		this.toPage = toPage;
	}
}
