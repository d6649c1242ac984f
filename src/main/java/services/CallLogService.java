package services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;

public class CallLogService {
	
	/**
	 * Returns the number of the newest incoming or missed call, with a leading +47 or 0047
	 * removed. Returns "" without permission, without a cursor or when nothing matches. Returns
	 * null when the newest match has no number.
	 */
	public static String getLastCall(Context context) {
		
		String phoneNumber = "";

		// Projection array
		String[] projection = new String[] { CallLog.Calls._ID,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE,
				CallLog.Calls.DURATION, CallLog.Calls.NUMBER,
				CallLog.Calls.TYPE };

		// Sort results chronologically descending
		String sortOrder = CallLog.Calls.DATE + " DESC";

		// Below API 23 the permission is granted at install time, so 0 (PERMISSION_GRANTED) is
		// assumed.
		int permissionCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) : 0;
		
		if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
		
			// Get cursor
			Cursor cursor = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, projection, null, null,
					sortOrder);

			// If there are call log entries
			if (cursor != null) {
	
				// Column indexes
				int indexNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
				int indexType = cursor.getColumnIndex(CallLog.Calls.TYPE);
	
				if (indexType > -1) {
	
					// Loop through call log entries
					while (cursor.moveToNext()) {
	
						// If the call is incoming or missed
						if (cursor.getString(indexType).equals("1") || cursor.getString(indexType).equals("3")){
	
							// Get phone number
							phoneNumber = cursor.getString(indexNumber);
	
							// If there was a phone number
							if (phoneNumber != null) {
	
								// Replace +47 or 0047
								phoneNumber = phoneNumber.replaceFirst("^\\+47", "");
								// Example: "+4712345678" and "004712345678" both become
								// "12345678".
								phoneNumber = phoneNumber.replaceFirst("^0047", "");
	
							}
	
							// Rows are sorted by date descending, so the first match is the
							// newest.
							break;
						}
	
					}
	
				}

				// Close cursor
				cursor.close();
			}
		}

		// Return phone number
		return phoneNumber;
	}
}
