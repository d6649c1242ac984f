/*
 * Finds the number of the most recent incoming or missed call in the device call log and trims a
 * leading "+47" or "0047" prefix from it. Each early exit (no permission, null cursor, no type
 * column) returns the empty starting value.
 */
package data;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

public class CallLogD {
    /**
     * Get the last incoming or missed number from the call log.
     *
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static String getLastCall(Context context) {

        String phoneNumber = "";

        String[] projection = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE};

        //Check required permissions
        boolean hasPermissions = context.checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermissions)
            return phoneNumber;

        ContentResolver cr = context.getContentResolver();
        // Sorting by date descending puts the newest call first, so the first matching row found
        // below is the latest one.
        Cursor callcursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC");
        if (callcursor == null)
            return phoneNumber;

        final int numberColumn = callcursor.getColumnIndex(CallLog.Calls.NUMBER);
        final int typeColumn = callcursor.getColumnIndex(CallLog.Calls.TYPE);
        if (typeColumn <= -1) {
            callcursor.close();
            return phoneNumber;
        }

        while (callcursor.moveToNext()) {
            // The stored type is read as text and compared with the constants turned into strings;
            // outgoing and any other types are skipped.
            if (!callcursor.getString(typeColumn).equals(CallLog.Calls.INCOMING_TYPE + "") &&
                    !callcursor.getString(typeColumn).equals(CallLog.Calls.MISSED_TYPE + ""))
                continue;
            phoneNumber = callcursor.getString(numberColumn);
            break;
        }
        callcursor.close();

        // Strip the leading country code
        if (phoneNumber != null)
            phoneNumber = phoneNumber.replaceFirst("^\\+47", "").replaceFirst("^0047", "");

        // Can be null when the matched row holds no number, since the prefix trim is skipped for
        // null.
        return phoneNumber;
    }
}
