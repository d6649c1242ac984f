/*
 * Logs events, screen views and errors to logcat and, unless private mode is on, also sends them
 * to Google Analytics through one shared static tracker. The tracker is created on the first send
 * from the analytics XML configuration and reused after that. Logging to logcat happens even in
 * private mode.
 */
package services;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import data.Preferences;

import no.bjarte.telefonterror.android.R;

public class TrackerService {
	
	private static Tracker tracker;
	
	public static void track(Context context, String category, String action){
		Log.d(category, action);
		if(!Preferences.getPrivateMode(context)){
			confirmTracker(context);
			tracker.send(new HitBuilders.EventBuilder(category, action).build());
		}
	}
	
	public static void trackView(Context context, String viewName){
		Log.d(viewName, viewName);
		if(!Preferences.getPrivateMode(context)){
			confirmTracker(context);
			tracker.setScreenName(viewName);
			tracker.send(new HitBuilders.AppViewBuilder().build());
			// The screen name is cleared after the hit so later events aren't tagged with this
			// screen.
			tracker.setScreenName(null);
		}
	}
	
	public static void trackError(Context context, String tag, String description, boolean fatal){
		Log.e(tag, description);
		if(!Preferences.getPrivateMode(context)){
			confirmTracker(context);
			tracker.send(new HitBuilders.ExceptionBuilder()
				.setDescription(tag + ": " + description)
				.setFatal(fatal)
				.build());
		}
	}
	
	private static void confirmTracker(Context context){
		if(!Preferences.getPrivateMode(context)){
			if(tracker == null){
				tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
			}
		}
	}
}
