/*
 * Stand-in for the analytics library, which isn't served here. It sends nothing: each hit is
 * written to the log under the tag "Analytics".
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The configuration resource names the tracking id; the stand-in needs none of it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
