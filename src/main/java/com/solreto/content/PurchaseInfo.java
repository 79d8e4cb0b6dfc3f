/*
 * Holds what ContentFactory.getPurchaseInfo reads. allowed defaults to false, and when the
 * response omits them the store URL stays null and the price stays 0.
 */
package com.solreto.content;

public class PurchaseInfo {
	
	private boolean allowed = false;
	
	private String editorUrl;
	
	private double price;

	public boolean isAllowed() {
		return allowed;
	}

	public void setAllowed(boolean allowed) {
		this.allowed = allowed;
	}

	public String getEditorUrl() {
		return editorUrl;
	}

	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
