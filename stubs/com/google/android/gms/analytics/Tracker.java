/*
 * Stand-in for the analytics library's tracker: a sent hit is logged, with the screen name that
 * is set at that moment.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		if (screenName != null)
			sent.put("screenName", screenName);
		Log.i("Analytics", "hit " + sent);
	}
}
