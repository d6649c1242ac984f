/*
 * Keeps a rolling text log in a private shared-preferences file, each entry under a key made of a
 * prefix and a running id, with the oldest and newest ids stored under two counter keys. log()
 * advances the newest id, writes the entry and then deletes the oldest entries so at most
 * logMaxLength remain; getLog() reads from newest down to oldest; clearLog() deletes every entry
 * and resets both counters to 0. Each write is committed on its own, so counters and entries are
 * updated one step at a time rather than together.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import models.LogItem;

/**
 * This is a helper for handling a simple log system that stores keys in
 * the shared preferences.
 *
 */
public class LogD {
    private static final String logFirstItem = "logFirstItem";
    private static final String logLastItem = "logLastItem";
    /**
     * Upper bound on stored entries; the trim loop in log keeps the newest 500 ids.
     */
    private static final int logMaxLength = 500;
    private static final String logItemPrefix = "logItem";
    private static final String logItemDelimiter = ";";
    private static final String logSharedPrefs = "com.example.phonelookup.android_log";

    /**
     * Log an item to the system.
     */
    public static void log(Context context, String text) {
        long lastLogItem = getLastItem(context);
        long id;
        // On an empty or cleared log the counter reads 0, so numbering starts again at 1.
        if (lastLogItem > 0) {
            id = lastLogItem + 1;
        } else {
            id = 1;
        }
        putLastItem(context, id);

        LogItem logItem = new LogItem(id, text);
        putLogItem(context, logItem);

        // Remove old items
        long firstLogItem = getFirstItem(context);
        long startLogItem = firstLogItem;
        // lastLogItem still holds the id from before this call, so the entries from startLogItem
        // to lastLogItem + 1 number lastLogItem - startLogItem + 2. Example: last 500 and first 1
        // give 501, so item 1 is deleted and the first counter moves to 2, leaving ids 2 to 501.
        while (lastLogItem - (startLogItem - 2) > logMaxLength) {
            removeLogItem(context, startLogItem);
            startLogItem++;
        }
        if (firstLogItem != startLogItem) {
            putFirstItem(context, startLogItem);
        }
    }

    /**
     * Get the whole log.
     */
    public static String getLog(Context context) {
        long firstLogItem = getFirstItem(context);
        // A first counter of 0 means none was stored yet; it is set and saved as 1 so the loop
        // starts at the first id.
        if (firstLogItem == 0) {
            firstLogItem = 1;
            putFirstItem(context, firstLogItem);
        }
        long lastLogItem = getLastItem(context);

        StringBuilder log = new StringBuilder();
        // Walks from newest to oldest, so the text shows the latest entry first; ids with no
        // stored entry are skipped.
        for (long i = lastLogItem; i >= firstLogItem; i--) {
            LogItem logItem = getLogItem(context, i);
            if (logItem == null)
                continue;

            log.append(PreferencesD.dateformat.format(logItem.getDate()));
            log.append(": ");
            log.append(logItem.getText());
            log.append("\n");
        }

        return log.toString();
    }

    /**
     * Clear the whole log, return true if success.
     */
    public static boolean clearLog(Context context) {
        try {
            long index = getFirstItem(context);
            long lastIndex = getLastItem(context);

            while (index <= lastIndex) {
                removeLogItem(context, index);
                index++;
            }

            putFirstItem(context, 0);
            putLastItem(context, 0);
        } catch (Exception e) {
            // Any failure while removing or resetting reports false, possibly after some entries
            // were already removed.
            return false;
        }
        return true;
    }


    /**
     * Retrieves the first log numbers.
     */
    public static long getFirstItem(Context context) {
        return getLong(context, logFirstItem);
    }

    /**
     * Insert the first log numbers.
     */
    public static void putFirstItem(Context context, long number) {
        putLong(context, logFirstItem, number);
    }

    /**
     * Retrieves the last log numbers.
     */
    public static long getLastItem(Context context) {
        return getLong(context, logLastItem);
    }

    /**
     * Insert the last log numbers.
     */
    public static void putLastItem(Context context, long number) {
        putLong(context, logLastItem, number);
    }


    /**
     * Retrieve a specific log item.
     */
    private static LogItem getLogItem(Context context, long id) {
        String logItem = logItemPrefix + id;
        String content = getString(logItem, context);
        // Limit 2 splits only at the first delimiter; a missing key reads as "", which gives one
        // part and so null.
        String[] parts = content.split(logItemDelimiter, 2);
        if (parts.length < 2) {
            return null;
        }
        Date date = new Date(Long.valueOf(parts[0]));
        // The stored form is "millis;text", and the text keeps any further ';'.
        String text = parts[1];

        return new LogItem(id, date, text);
    }

    /**
     * Store a log item.
     */
    private static void putLogItem(Context context, LogItem item) {
        String logItem = logItemPrefix + item.getId();
        // Writes under the same prefix-plus-id key that getLogItem and removeLogItem build, so the
        // three must stay in step.
        String content = item.getDate().getTime() + logItemDelimiter + item.getText();
        putString(context, logItem, content);
    }

    private static void removeLogItem(Context context, long id) {
        String logItem = logItemPrefix + id;
        remove(context, logItem);
    }


    // Preferences encapsulation:

    protected static String getString(String key, Context context) {
        // Absent entries read as "" and absent counters as 0, which the callers treat as no entry
        // and no id yet.
        return getLogSharedPreferences(context).getString(key, "");
    }

    protected static void putString(Context context, String key, String value) {
        getLogSharedPreferencesEdit(context).putString(key, value).commit();
    }

    protected static long getLong(Context context, String key) {
        return getLogSharedPreferences(context).getLong(key, 0);
    }

    protected static void putLong(Context context, String key, long value) {
        getLogSharedPreferencesEdit(context).putLong(key, value).commit();
    }

    protected static void remove(Context context, String key) {
        getLogSharedPreferencesEdit(context).remove(key).commit();
    }

    private static SharedPreferences getLogSharedPreferences(Context context) {
        return context.getSharedPreferences(logSharedPrefs, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getLogSharedPreferencesEdit(Context context) {
        return getLogSharedPreferences(context).edit();
    }

}
