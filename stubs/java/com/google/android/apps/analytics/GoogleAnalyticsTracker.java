/*
 * Stand-in for the Google Analytics v1 tracker (com.google.android.apps.analytics.GoogleAnalyticsTracker):
 * the calls the app makes, none of which records or sends anything.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker _instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return _instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {}

	public void stopSession() {}

	public void trackPageView(String page) {}

	public void trackEvent(String category, String action, String label, int value) {}
}
