package services;

import android.content.Context;
import android.content.SharedPreferences;

import data.Preferences;

import java.util.Date;

import models.LogItem;

/**
 * The log is kept in its own SharedPreferences file. Each entry is stored under "logItem" + id as
 * "millis;text". Ids count up from 1, and the first and last counters bound the range, with 0
 * meaning unset.
 */
public class LogService {

	private static final String logSharedPrefs = "no.bjarte.telefonterror.android_log";
	private static final String logItemPrefix = "logItem";
	/**
	 * Split with a limit of 2, so only the first ";" separates the date and the text may contain
	 * more.
	 */
	private static final String logItemDelimiter = ";";
	private static final String logFirstItem = "logFirstItem";
	private static final String logLastItem = "logLastItem";

	// Max length of the log
	private static final int logMaxLength = 500;

	/**
	 * Log
	 */
	public static void log(Context context, String text) {

		// Set save log values if needed
		long lastItem = getLastItem(context);
		long id;

		// Create log values if needed
		if (lastItem <= 0) {
			
			id = 1;

		} else {

			id = lastItem + 1;

		}

		// Save plus to last item
		putLastItem(context, id);

		// Create log array
		LogItem logItem = new LogItem(id, text);

		// Save log item
		putLogItem(context, logItem);

		// Remove first log item if log has more than max length
		long firstItem = getFirstItem(context);
		// lastItem still holds the previous id, so the left side equals the count of entries from
		// firstItem to id inclusive. Example: first 1, new id 501 gives 500 - (1 - 2) = 501 > 500,
		// so item 1 is removed and 500 remain. An unset first of 0 only removes the absent key
		// logItem0.
		while ((lastItem - (firstItem - 2)) > logMaxLength) {

			// Remove first log item
			removeLogItem(context, firstItem);

			// Increase first log item
			firstItem++;

		}

		// Set increased first log item
		if (firstItem != getFirstItem(context)) {
			putFirstItem(context, firstItem);
		}

	}

	/**
	 * Get log
	 */
	public static String getLog(Context context) {

		// Create a String Builder for the log
		StringBuilder log = new StringBuilder();

		// Set and save first log item if needed
		long firstItem = getFirstItem(context);
		// An unset first item is stored as 1. Entries are listed newest first.
		if (firstItem == 0) {

			firstItem = 1;

			// Save first item
			putFirstItem(context, firstItem);

		}

		// Get last item
		long lastItem = getLastItem(context);

		// Get log items
		for (long item = lastItem; item >= firstItem; item--) {

			// Get log item
			LogItem logItem = getLogItem(context, item);

			// Missing entries read as "" and come back null, so gaps are skipped.
			if (logItem != null) {

				log.append(Preferences.dateformat.format(logItem.getDate()));
				log.append(": ");
				log.append(logItem.getText());
				log.append("\n");
			}

		}

		// Return finished log
		return log.toString();

	}

	/**
	 * Clear log
	 */
	public static void clearLog(Context context) {

		// Exceptions are tracked, not rethrown. The counters go back to 0 only if every removal
		// succeeded, and the next log() then starts at id 1.
		try {

			long firstItem = getFirstItem(context);
			long lastItem = getLastItem(context);

			// Get log items
			for (long item = firstItem; item <= lastItem; item++) {

				// Remove first log item
				removeLogItem(context, item);

			}

			// Set first and last item
			putFirstItem(context, 0);
			putLastItem(context, 0);

		} catch (Exception e) {

			// Log it
			TrackerService.trackError(context, "LogService", "clearLog crashed: " + e.getMessage(), false);
		}

	}

	/**
	 * Get first item
	 */
	private static long getFirstItem(Context context) {

		return getLong(context, logFirstItem);
	}

	/**
	 * Set first item
	 */
	private static void putFirstItem(Context context, long value) {
		putLong(context, logFirstItem, value);
	}

	/**
	 * Get last item
	 */
	private static long getLastItem(Context context) {
		return getLong(context, logLastItem);
	}

	/**
	 * Set last item
	 */
	private static void putLastItem(Context context, long value) {
		putLong(context, logLastItem, value);
	}

	/**
	 * Get log item
	 */
	private static LogItem getLogItem(Context context, long id) {

		// Create variable for return
		LogItem item;

		// Create key for shared prefs
		String key = logItemPrefix + id;

		// Get string from shared prefs
		String str = getString(key, context);

		// Split into date and text
		String[] array = str.split(logItemDelimiter, 2);
		
		// If item is null
		if (array.length < 2) {
			
			item = null;
			
		} else {
			
			// Get date and text
			Date date = new Date(Long.valueOf(array[0]));
			String text = array[1];
			
			// Create log item
			item = new LogItem(id, date, text);

		}

		// Return log item or null
		return item;
	}

	/**
	 * Set log item
	 */
	private static void putLogItem(Context context, LogItem item) {

		// Get item key
		String key = logItemPrefix + item.getId();

		// Set string for shared prefs
		String value = item.getDate().getTime() + logItemDelimiter + item.getText();

		// Put string to shared prefs
		putString(context, key, value);

	}

	/**
	 * Remove Log Item
	 */
	private static void removeLogItem(Context context, long id) {

		// Get item key
		String key = logItemPrefix + id;

		// Remove entry from shared prefs
		remove(context, key);

	}

	/**
	 * Get String
	 */
	private static String getString(String key, Context context) {

		return getLogSharedPreferences(context).getString(key, "");

	}

	/**
	 * Set String
	 */
	private static void putString(Context context, String key, String value) {

		// Each put is its own synchronous commit, so one log() call writes several times and
		// blocks on disk.
		getLogSharedPreferencesEdit(context).putString(key, value).commit();

	}

	/**
	 * Get long
	 */
	private static long getLong(Context context, String key) {

		// 0 is the default for a missing counter and is read as unset.
		return getLogSharedPreferences(context).getLong(key, 0);

	}

	/**
	 * Set long
	 */
	private static void putLong(Context context, String key, long value) {

		getLogSharedPreferencesEdit(context).putLong(key, value).commit();

	}

	/**
	 * Remove entry
	 */
	private static void remove(Context context, String key) {

		getLogSharedPreferencesEdit(context).remove(key).commit();

	}

	/**
	 * Get Log SharedPreferences
	 */
	private static SharedPreferences getLogSharedPreferences(Context context) {

		return context.getSharedPreferences(logSharedPrefs, Context.MODE_PRIVATE);

	}

	/**
	 * Get Log SharedPreferences Editor
	 */
	private static SharedPreferences.Editor getLogSharedPreferencesEdit(Context context) {

		return getLogSharedPreferences(context).edit();

	}

}
