/*
 * Reports whether the device contacts hold a match for a phone number, by querying the contacts
 * provider's phone lookup URI for that number and checking whether any row comes back.
 */
package services;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactService {

	/**
	 * Check if phone number exists in contacts
	 */
	public static boolean doesContactExist(Context context, String phoneNumber) {

		boolean contactExist = false;

		// A null or empty number returns false without touching the content resolver.
		if (phoneNumber != null && !phoneNumber.isEmpty()) {

			ContentResolver contentResolver = context.getContentResolver();
			Uri contactUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;

			if (contactUri != null) {

				// Get phoneLookupUri for this phone number
				Uri phoneLookupUri = Uri.withAppendedPath(contactUri,
						Uri.encode(phoneNumber));

				if (phoneLookupUri != null) {

					// Projections
					String[] projection = { ContactsContract.Data._ID };

					// Get cursor
					Cursor cursor = contentResolver.query(phoneLookupUri,
							projection, null, null, null);

					if (cursor != null) {

						// One matching row is enough; the cursor is closed whether or not a match
						// was found.
						if (cursor.moveToFirst()) {

							contactExist = true;
						}

						cursor.close();
					}
				}
			}
		}

		return contactExist;
	}
}
