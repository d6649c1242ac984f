package data;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import no.bjarte.telefonterror.android.R;

/**
 * Every call logs to logcat. Hits go to Google Analytics only when private mode is off. The
 * tracker is created lazily once and reused for the life of the process.
 */
public class TrackerD {

	private static Tracker tracker;

	// Google Analytics event

	public static void track(Context context, String category, String action) {
		
		Log.d(category, action);

		if (!PreferencesD.getPrivateMode(context)) {
			
			confirmTracker(context);
	
			// Send to GA
			tracker.send(new HitBuilders.EventBuilder(category, action)
					.build());
		}

	}

	public static void trackView(Context context, String view) {
		
		// Log
		Log.d(view, view);

		if (!PreferencesD.getPrivateMode(context)) {
			
			confirmTracker(context);

			// Track open views
			tracker.setScreenName(view);
			tracker.send(new HitBuilders.AppViewBuilder().build());
			// Cleared so later event and exception hits are not attributed to this screen.
			tracker.setScreenName(null);
			
		}

	}

	public static void trackError(Context context, String className,
			String error, boolean fatal) {

		// Log
		Log.e(className, error);

		if (!PreferencesD.getPrivateMode(context)) {

			confirmTracker(context);

			tracker.send(new HitBuilders.ExceptionBuilder()
					.setDescription(className + ": " + error).setFatal(fatal)
					.build());

		}

	}

	/**
	 * Start tracker
	 */
	private static void confirmTracker(Context context) {

		// Only if not in private mode
		if (!PreferencesD.getPrivateMode(context)) {

			// If tracker is not initalized yet
			if (tracker == null) {

				// Create the tracker from the analytics configuration
				tracker = GoogleAnalytics.getInstance(context).newTracker(
						R.xml.analytics);

			}

		}

	}

}
