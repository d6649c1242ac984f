/*
 * Downloads the gzipped phone number list on a background thread and rebuilds the phone number
 * table from the telefonnumre array inside it. The steps match the country code sync: onPreExecute
 * checks connectivity and the Wi-Fi-only setting, doInBackground fetches and parses, onPostExecute
 * inserts all entries in one transaction and switches the tables when enough rows arrived, and
 * postSyncMessages reports the outcome. Unlike that sync, an automatic run that is cancelled or
 * fails is rescheduled, and a successful run stores the last sync time.
 */
package services;

import android.content.Context;
import android.os.AsyncTask;

import controllers.ScheduleSyncC;

import data.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import models.Country;
import models.Phone;

import no.bjarte.telefonterror.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import view.ui.Infobox;

public class SyncPhoneNumbersService extends AsyncTask<String, Void, JSONArray> {

	private final Context context;
	private boolean manualSync = false;

	public SyncPhoneNumbersService(Context context){
		this.context = context;
		manualSync = false;
	}

	public SyncPhoneNumbersService(Context context, boolean manualSync){
		this.context = context;
		this.manualSync = manualSync;
	}

	@Override
	protected void onPreExecute() {
		ConnectivityService check = new ConnectivityService(context);
		if(check.checkDataConnection()){
			if(manualSync){
				new Infobox(context, "", context.getString(R.string.message_manual_sync_phone_numbers_start), "").show();
			} else if(Preferences.getOnlySyncWifi(context) && !check.checkWifiConnection()){
				TrackerService.track(context, getClass().getSimpleName(), "Wifi is off, sync cancelled. Rescheduling sync in near future.");
				// Automatic runs blocked by the Wi-Fi setting are rescheduled before cancelling,
				// because onPostExecute won't run after cancel().
				rescheduleSync();
				cancel(true);
			}
		} else {
			// With no connection, a manual run only gets a message and is not rescheduled; both
			// branches end cancelled.
			if(manualSync){
				new Infobox(context, "", context.getString(R.string.message_manual_sync_no_internet), "").show();
			} else {
				TrackerService.track(context, getClass().getSimpleName(), "No internet connection, sync cancelled. Rescheduling sync in near future.");
				rescheduleSync();
				cancel(true);
			}
			cancel(true);
		}
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		JSONArray phoneNumbers = new JSONArray();
		try {
			String phoneNumbersString = fetchAndDecompressPhoneNumbersList();
			JSONObject container = new JSONObject(phoneNumbersString);
			// The list sits under telefonnumre in a JSON object; a missing key throws, and the
			// empty array is returned.
			if(container.getJSONArray("telefonnumre") != null){
				phoneNumbers = container.getJSONArray("telefonnumre");
			}
		} catch (Exception e) {
			TrackerService.trackError(context, getClass().getSimpleName(), "Failed to parse JSON as JSONObject", false);
		}
		return phoneNumbers;
	}

	@Override
	protected void onPostExecute(JSONArray phones) {
		boolean syncSuccess = false;
		if(phones != null){
			DatabaseRepository dbHelper = new DatabaseRepository(context);
			try{
				dbHelper.openWritableDataBase();
				dbHelper.beginTransaction();
				Pattern pattern = Pattern.compile("^[0-9]+$");
				try{
					// Insert test values if this is a debug version
					if(Preferences.getVersionName(context).contains("debug")){
						Phone phone = new Phone();
						phone.setPhoneNumber("12345678");
						phone.setCompanyName("Ola Eksempel");
						phone.setCategory("Ikke telefonselger");
						phone.setConfirmed(true);
						phone.setCountry(new Country("Storbritannia", 44));
						dbHelper.putPhone(phone);
						phone.setPhoneNumber("123");
						phone.setCompanyName("TESTING TESTING");
						phone.setCategory("Ikke telefonselger");
						phone.setConfirmed(true);
						dbHelper.putPhone(phone);
					}

					for (int i = 0; i < phones.length(); i++) {
						JSONObject phoneJson = phones.getJSONObject(i);
						if(phoneJson.getString("telefon") != null){
							Phone phone = new Phone();
							phone.setPhoneNumber(phoneJson.getString("telefon"));
							// landskode is optional: optString gives "" when it is absent, which
							// fails the digit pattern, so the phone is stored without a country.
							// Only the code is known here, so the country name is left empty.
							String countryCodeString = phoneJson.optString("landskode");
							Matcher matcher = pattern.matcher(countryCodeString); 
							if(matcher.find()){ // Check regex match on string to avoid crash on parseInt
								phone.setCountry(new Country("", Integer.parseInt(countryCodeString)));
							}
							phone.setCompanyName(phoneJson.getString("firma"));
							phone.setCategory(phoneJson.getString("kategori"));
							// Confirmed only when status equals godkjent exactly; any other value
							// stores the number as not confirmed.
							phone.setConfirmed(phoneJson.getString("status").equals("godkjent"));
							dbHelper.putPhone(phone);
						}
					}
					dbHelper.setTransactionSuccessful();
				} finally {
					dbHelper.endTransaction();
				}

				int oldRows = dbHelper.getRows(Preferences.tableNamePhoneNumbers());
				int newRows = dbHelper.getRows(Preferences.tempTableNamePhoneNumbers());
				// Same 90% guard as the country sync: for example, 10000 old rows need at least
				// 9001 new ones before the tables are switched.
				if(newRows > (oldRows * 0.9)){
					dbHelper.switchPhoneNumberTables();
					syncSuccess = true;
				}
				dbHelper.close();
			} catch (Exception e){
				dbHelper.close();
				TrackerService.trackError(context, getClass().getSimpleName(), "Failed to get JSONObject from JSONArray", false);
			}
		}
		postSyncMessages(syncSuccess);
	}

	private void postSyncMessages(boolean syncSuccess){
		if(syncSuccess){
			String message;
			if(manualSync){
				message = context.getString(R.string.message_manual_sync_phone_numbers_complete);
				new Infobox(context, "", message, "").show();
			} else {
				message = context.getString(R.string.message_sync_phone_numbers_complete);
			}

			// Set last sync time
			Calendar rightNow = Calendar.getInstance();
			// The last sync time is stored, in epoch milliseconds, only after a successful table
			// switch.
			long nowMillis = rightNow.getTimeInMillis();
			Preferences.putLastSyncTime(context, nowMillis);

			TrackerService.track(context, "Synkronisering av telefonnumre fullf\u00f8rt", message);
		} else {
			if(manualSync){
				new Infobox(context, "", context.getString(R.string.message_manual_sync_failed), "").show();
			} else {
				TrackerService.trackError(context, getClass().getSimpleName(), "There was an error downloading data. Can be both connection issues or something wrong on the server side. Rescheduling sync for near future.", false);
				// Failed automatic syncs are rescheduled; failed manual ones only show a message.
				rescheduleSync();
			}
		}
	}


	/**
	 * Clears the stored scheduled flag first, then asks ScheduleSyncC to schedule a sync.
	 */
	private void rescheduleSync(){
		Preferences.putSyncScheduled(context, false);
		ScheduleSyncC.scheduleSync(context);
	}

	/**
	 * Works like the country list fetch, but the body is gunzipped before reading; returns "" on a
	 * non-200 status or any exception.
	 */
	private String fetchAndDecompressPhoneNumbersList(){
		String result = "";
		try {
			URL url = new URL(Preferences.phoneNumbersListUrl());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			if(connection.getResponseCode() == 200){
				GZIPInputStream zis = new GZIPInputStream(connection.getInputStream());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(zis));
				StringBuilder response = new StringBuilder();
				String inputLine;			
				while ((inputLine = bufferedReader.readLine()) != null)
					response.append(inputLine);
				bufferedReader.close();
				result = response.toString();
			} else {
				TrackerService.trackError(context, getClass().getSimpleName(), "Failed to download file", false);
			}
		} catch (Exception e) {
			TrackerService.trackError(context, getClass().getSimpleName(), "Failed to fetch or read GZipped JSON file: " + e.getMessage(), false);
		}
		return result;
	}
}
