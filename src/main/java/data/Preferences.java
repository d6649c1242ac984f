/*
 * Gathers the app's fixed names and URLs with typed getters and setters for its stored settings,
 * each setting read through the inherited helpers with a fixed fallback value when it is absent.
 * The three endpoint URLs pass through serverUrl, which can redirect their host part via a JVM
 * system property. Sync timing is kept as epoch milliseconds: resetNextSyncTime adds the stored
 * interval to the current time and saves the sum as the next sync time.
 */
package data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * This class holds helper methods to get data from the shared preferences
 * and some constant values.
 *
 */
public class Preferences extends PreferencesExtensions {
	private static final String facebookProfile = "fb://profile/YOUR_FACEBOOK_PAGE_ID";
	private static final String facebookUrl = "https://www.facebook.com/phonelookup";
	
	/**
	 * Fallback in seconds for the info box display time, used both as the stored default and when
	 * the stored text does not parse.
	 */
	private static final int infoboxDisplayTimeDefaultValue = 60;
	public static final int infoboxShortDisplayTime = 3;
	
	// Preferences:
	private static final String only_display_hits = "only_display_hits";
	private static final String not_search_contacts = "not_search_contacts";
	private static final String block_phone = "block_phone";
	private static final String block_phone_hidden = "block_phone_hidden";
	private static final String mute_phone = "mute_phone";
	private static final String mute_phone_hidden = "mute_phone_hidden";
	private static final String vibrate_not_mute = "vibrate_not_mute";
	private static final String private_mode = "private_mode";
	private static final String infobox_placement = "infobox_placement";
	private static final String infobox_display_time = "infobox_display_time";
	private static final String only_sync_wifi = "only_sync_wifi";
	private static final String version_number_opened = "version_number_opened";
	private static final String sync_scheduled = "sync_scheduled";
	private static final String next_sync_time = "next_sync_time";
	private static final String last_sync_time = "last_sync_time";
    private static final String sync_interval_millis = "sync_interval_millis";
	
	/**
	 * Short date and time in the default locale; DateFormat instances are not thread-safe, so
	 * calls on this shared field from several threads need care.
	 */
	public static final DateFormat dateformat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	
	// URLs:

	/**
	 * The system property lookup.server, for example http://127.0.0.1:8080, points the URLs
	 * below at another server, such as the stand-in in stubs/lookupserver. Unset, they stay as
	 * they are.
	 */
	private static String serverUrl(String url) {
		String server = System.getProperty("lookup.server");
		return server == null ? url : url.replaceFirst("^https://[^/]+", server);
	}

    /**
     * Returns the JSON list of all phone numbers in the database.
     *
     * @return
     */
	public static String phoneNumbersListUrl() {
        return serverUrl("https://phonelookup.example/lists/YOUR_LIST_TOKEN/all_numbers.json.gz");
	}

    /**
     * Returns the JSON list of all country codes.
     *
     * @return
     */
	public static String countryCodesListUrl() {
        return serverUrl("https://phonelookup.example/api/countries.php");
    }

    /**
     * Returns the base URL where lookups can be made using
     * the API.
     *
     * @return
     */
	public static String apiUrl() {
        return serverUrl("https://phonelookup.example/api/phone.php?q=");
    }

    /**
     * Return the database file name.
     *
     * @return
     */
	public static String dbName() {
		// The same file name as PreferencesD.dbName, so both helpers point at one database file.
		return "telefonterror.db";
	}

    /**
     * Returns the phone numbers table name in the database.
     *
     * @return
     */
	public static String tableNamePhoneNumbers() {
        return "phone_numbers";
    }

    /**
     * Returns the temporary phone numbers table name used when
     * patching the database.
     *
     * @return
     */
    public static String tempTableNamePhoneNumbers() {
        // Derived from the main name, so "phone_numbers" gives "phone_numbers_temp"; renaming the
        // main table changes both.
        return tableNamePhoneNumbers() + "_temp";
    }

    /**
     * Returns the country codes table name in the database.
     *
     * @return
     */
    public static String tableNameCountryCodes() {
        return "country_codes";
    }

    /**
     * Returns the temporary country codes table name used when
     * patching the database.
     *
     * @return
     */
    public static String tempTableNameCountryCodes() {
        // Likewise gives "country_codes_temp".
        return tableNameCountryCodes() + "_temp";
    }
	
	public static Intent getFacebookIntent(Context context) {
		try {
			// Throws when the named package is not installed, which sends control to the catch and
			// the web URL instead of the profile URI.
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookProfile));
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
		}
	}
	
	public static boolean getNotSearchContacts(Context context) {
		// This and the only-display-hits setting both fall back to true when never set.
		return getBoolean(context, not_search_contacts, true);
	}
	
	public static boolean getOnlyDisplayHits(Context context) {
		return getBoolean(context, only_display_hits, true);
	}
	
	public static boolean getPrivateMode(Context context) {
		return getBoolean(context, private_mode, false);
	}
	
	public static void putPrivateMode(Context context, boolean value) {
		putBoolean(context, private_mode, value);
	}
	
	public static int getInfoboxPlacement(Context context) {
		// Only the first character of the stored text counts: "t" gives top and full width, "c"
		// centers, and "b" (the fallback) or any other letter gives bottom and full width.
		switch (getString(context, infobox_placement, "b").charAt(0)) {
		case 't':
			return Gravity.TOP | Gravity.FILL_HORIZONTAL;
		case 'c':
			return Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		default:
			return Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
	    }
	}
	
	public static int getInfoboxDisplayTime(Context context) {
		// Stored as text, so it is parsed here; for example "15" gives 15 while "abc" or "" keeps
		// 60.
		String value = getString(context, infobox_display_time, infoboxDisplayTimeDefaultValue + "");
		
		int timeSec = infoboxDisplayTimeDefaultValue;
		try {
			timeSec = Integer.parseInt(value);
		} catch (Exception e) {
		}
		
		return timeSec;
	}
	
	public static boolean getBlockPhone(Context context) {
		return getBoolean(context, block_phone, true);
	}
	
	public static boolean getBlockPhoneHidden(Context context) {
		return getBoolean(context, block_phone_hidden, false);
	}
	
	public static boolean getMutePhone(Context context) {
		return getBoolean(context, mute_phone, true);
	}
	
	public static boolean getMutePhoneHidden(Context context) {
		return getBoolean(context, mute_phone_hidden, false);
	}
	
	public static boolean getVibrateNotMute(Context context) {
		return getBoolean(context, vibrate_not_mute, false);
	}
	
	public static boolean getOnlySyncWifi(Context context) {
		return getBoolean(context, only_sync_wifi, true);
	}
	
	public static int getVersionNumberOpened(Context context) {
		// Falls back to 1 when no version has been recorded.
		return getInt(context, version_number_opened, 1);
	}
	
	public static void putVersionNumberOpened(Context context, int versionNumber) {
		putInt(context, version_number_opened, versionNumber);
	}
	
	public static boolean getSyncScheduled(Context context) {
		// Falls back to false, so nothing counts as scheduled until true is stored.
		return getBoolean(context, sync_scheduled, false);
	}
	
	public static void putSyncScheduled(Context context, boolean value) {
		putBoolean(context, sync_scheduled, value);
	}
	
	public static long getNextSyncTime(Context context) {
		return getLong(context, next_sync_time, 0);
	}
	
	public static void putNextSyncTime(Context context, long value) {
		putLong(context, next_sync_time, value);
	}
	
	public static void resetNextSyncTime(Context context) {
		Calendar now = Calendar.getInstance();
		// With no stored interval the sum is just the current time, since the interval falls back
		// to 0.
		long nextTime = now.getTimeInMillis() + Preferences.getSyncIntervalMillis(context);
		Preferences.putNextSyncTime(context, nextTime);
	}
	
	public static long getLastSyncTime(Context context) {
		return getLong(context, last_sync_time, 0);
	}
	
	public static void putLastSyncTime(Context context, long value) {
		putLong(context, last_sync_time, value);
	}

    public static long getSyncIntervalMillis(Context context) {
        // Milliseconds; 0 until something saves an interval.
        return getLong(context, sync_interval_millis, 0);
    }

    public static void putSyncIntervalMillis(Context context, long value) {
        putLong(context, sync_interval_millis, value);
    }
	
}
