/*
 * Stand-in for Google Analytics' Tracker (com.google.analytics.tracking.android). Every call is
 * accepted and nothing is sent.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	/**
	 * Sends nothing, unlike the real Tracker.
	 */
	public void sendView(String screen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
