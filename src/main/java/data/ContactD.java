/*
 * Checks whether a phone number matches any entry in the device contacts by querying the
 * phone-lookup filter URI and seeing whether at least one row comes back.
 */
package data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactD {
    /**
     * Returns true if the given $phoneNumber is in the Android contacts list.
     *
     * @param context
     * @param phoneNumber
     * @return
     */
    public static boolean doesContactExist(Context context, String phoneNumber) {
        boolean contactFound = false;

        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        if (uri == null) {
            return false;
        }
        // The number is URI-encoded before being appended as a path segment, so characters such as
        // '+' or '#' are escaped.
        uri = Uri.withAppendedPath(uri, Uri.encode(phoneNumber));
        if (uri == null) {
            return false;
        }

        String[] projection = new String[]{ContactsContract.Data._ID};
        Cursor cursor = cr.query(uri, projection, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            // Only the presence of a first row matters; the finally block closes the cursor even
            // if moving throws.
            if (cursor.moveToFirst())
                contactFound = true;
        } finally {
            cursor.close();
        }
        return contactFound;
    }
}
