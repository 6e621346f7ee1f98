// Stand-in for Google Analytics v2's Tracker: logs views and events locally, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private static final String TAG = "GAV2";
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void trackView(String screen) {
		Log.v(TAG, mTrackingId + " view " + screen);
	}

	public void trackEvent(String category, String action, String label, Long value) {
		Log.v(TAG, mTrackingId + " event " + category + "/" + action + "/" + label + "/" + value);
	}
}
