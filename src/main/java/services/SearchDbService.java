/*
 * Looks up a phone number in the offline database and returns a Phone describing it. The number is
 * reduced to digits with the Norwegian and international prefixes stripped, and the phone table is
 * queried with it as the key. A positive country code column triggers a second query on the
 * country code table. If the database can't be read, the lookup falls back to SearchWebService
 * unless private mode is on, in which case only an error message is set.
 */
package services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import data.Preferences;

import java.net.MalformedURLException;

import models.Country;
import models.Phone;

import no.bjarte.telefonterror.android.R;

public class SearchDbService {
	public Phone getPhoneNumberInfo(Context context, String phoneNumber) {
		Phone phoneModel = new Phone();
		if (context != null && phoneNumber != null) {
			// Remove all non numbers, the country code for Norway (0047, or 47 on ten digit numbers) and International dialing (00).
			String cleanPhoneNumber = phoneNumber.replaceAll("\\D", "").replaceFirst("^0047", "").replaceFirst("^00", "");
			// Example: "+47 912 34 567" has become "4791234567" above, which is ten digits, so the
			// leading 47 is removed here to give "91234567"; an eight digit number starting with
			// 47 is kept as it is.
			if(cleanPhoneNumber.length() == 10) {
				cleanPhoneNumber = cleanPhoneNumber.replaceFirst("^47", "");
			}
			phoneModel.setPhoneNumber(cleanPhoneNumber);
			phoneModel.setCompanyName("");

			DatabaseRepository dbHelper = new DatabaseRepository(context);
			try {
				dbHelper.openReadableDataBase();
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				if(db != null){
					// Check if phone number is in list and get info
					Cursor phoneCursor = db.query(Preferences.tableNamePhoneNumbers(), null, BaseColumns._ID + "='" + cleanPhoneNumber + "'", null, null, null, null);
					// Column indexes are fixed: 1 company, 2 match flag, 3 category, 4 country
					// code.
					if(phoneCursor.moveToFirst()){ // Phone number was found
						phoneModel.setCompanyName(phoneCursor.getString(1));
						phoneModel.setCategory(phoneCursor.getString(3));
						// Flags 1 and 0 map to the two match values; any other value leaves the
						// match unset.
						if(phoneCursor.getInt(2) == 1){
							phoneModel.setMatch("treff");
						} else if(phoneCursor.getInt(2) == 0){
							phoneModel.setMatch("ubekreftet");
						}
						
						if(phoneCursor.getInt(4) > 0){
							int countryCode = phoneCursor.getInt(4);
							Cursor countryCursor = db.query(Preferences.tableNameCountryCodes(), null, BaseColumns._ID + "='" + countryCode + "'", null, null, null, null);
							if(countryCursor.moveToFirst()){ // Country code was found
								String countryName = countryCursor.getString(1);
								Country country = new Country(countryName, countryCode);
								phoneModel.setCountry(country);
								// Numbers whose country code is found in the table get a leading
								// plus sign; if the code isn't found, the number stays without it.
								phoneModel.setPhoneNumber("+" + phoneModel.getPhoneNumber());
							}
							countryCursor.close();
						}

					} else { // Phone number don't exist in offline phone number list
						phoneModel.setCompanyName(context.getString(R.string.message_unknown));
						phoneModel.setCategory(context.getString(R.string.message_unknown));
						phoneModel.setMatch("ikke_treff");
					}
					phoneCursor.close();
					db.close();
				}
			} catch (SQLiteException e) {
				// Any SQLiteException thrown in the try block is tracked here, and the lookup then
				// continues by other means.
				TrackerService.trackError(context, getClass().getSimpleName(), "Couldn't read from database. It probably isn't created yet", false);
				if(Preferences.getPrivateMode(context)){
					phoneModel.setCompanyName(context.getString(R.string.message_couldnt_read_from_database));
				} else {
					// Try to lookup number over the web if we can't read from the database.
					SearchWebService searchWebService = new SearchWebService();
					try {
						// The web lookup gets the raw, uncleaned number, and its result replaces
						// phoneModel entirely, so the cleaned number set above is dropped.
						phoneModel = searchWebService.getPhoneNumberInfo(context, phoneNumber);
					} catch (MalformedURLException ex) {
						TrackerService.trackError(context, getClass().getSimpleName(), "Error in HTTP connection: " + ex.toString(), false);
						phoneModel.setCompanyName(context.getString(R.string.message_couldnt_connect_to_server));
					}
				}
			}
			dbHelper.close();
		}
		return phoneModel;
	}
}
