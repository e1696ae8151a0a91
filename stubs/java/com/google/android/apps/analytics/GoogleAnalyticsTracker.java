/*
 * Stand-in for the analytics SDK's tracker, which can't be had here. It sends nothing: each call
 * is only written to the log, so that GoogleAnalyticsTrackerWrapper's page views and events run.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + "s");
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
	}

	/**
	 * Sends nothing and always returns true; the SDK's tracker sends its queued hits to the
	 * analytics servers.
	 */
	public boolean dispatch() {
		Log.i(TAG, "dispatch");
		return true;
	}

	public void stop() {
		Log.i(TAG, "stop");
	}
}
