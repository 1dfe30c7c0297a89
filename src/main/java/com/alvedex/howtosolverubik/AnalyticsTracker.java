/*
 * Stand-in for the app's analytics service, which is not rebuilt here: it records each hit in the
 * log on this device and sends nothing anywhere.
 */
package com.alvedex.howtosolverubik;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

	/**
	 * Created lazily and never cleared; the context passed to getInstance is not stored.
	 */
	private static AnalyticsTracker instance;

	/** The one tracker of the app. */
	public static synchronized AnalyticsTracker getInstance(Context context) {
		// The method is synchronized, so this check-and-create is atomic and concurrent first
		// calls still share one tracker.
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	/** Records that a screen of the given analytics type was shown. */
	public void trackScreen(String screenName, String activityType) {
		// Logged at info level under the tag "AnalyticsTracker"; no other trace of the hit is
		// kept.
		Log.i("AnalyticsTracker", "screen " + screenName + " (" + activityType + ")");
	}

	/** Records that a photo was shown. */
	public void trackPhoto(String assetPath) {
		Log.i("AnalyticsTracker", "photo " + assetPath);
	}
}
