/*
 * Downloads the country code list as a JSON array on a background thread and rebuilds the country
 * code table from it. onPreExecute cancels the task when there is no data connection, or when an
 * automatic run is limited to Wi-Fi and Wi-Fi is off; a manual run shows a start message instead.
 * doInBackground fetches and parses the list. onPostExecute writes the entries inside one
 * transaction and swaps the tables only if enough rows arrived, and postSyncMessages reports the
 * outcome.
 */
package services;

import android.content.Context;
import android.os.AsyncTask;

import data.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import models.Country;

import no.bjarte.telefonterror.android.R;

import org.json.JSONArray;
import org.json.JSONObject;

import view.ui.Infobox;

public class SyncCountryCodesService extends AsyncTask<String, Void, JSONArray> {

	private final Context context;
	/**
	 * True when the user started the sync; it decides whether info boxes are shown or the outcome
	 * is only tracked.
	 */
	private boolean manualSync = false;

	public SyncCountryCodesService(Context context){
		this.context = context;
		manualSync = false;
	}

	public SyncCountryCodesService(Context context, boolean manualSync){
		this.context = context;
		this.manualSync = manualSync;
	}

	@Override
	protected void onPreExecute() {
		ConnectivityService check = new ConnectivityService(context);
		if(check.checkDataConnection()){
			if(manualSync){
				new Infobox(context, "", context.getString(R.string.message_manual_sync_country_codes_start), "").show();
			} else if(Preferences.getOnlySyncWifi(context) && !check.checkWifiConnection()){
				TrackerService.track(context, getClass().getSimpleName(), "Wifi is off, sync of country codes cancelled.");
				// After cancel(), AsyncTask calls onCancelled rather than onPostExecute, so no
				// sync message is posted.
				cancel(true);
			}
		} else {
			TrackerService.track(context, getClass().getSimpleName(), "No internet connection, sync of country codes cancelled.");
			cancel(true);
		}
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		// On any failure, including an empty download whose "" isn't a valid array, this empty
		// array is returned, and onPostExecute then finds too few rows.
		JSONArray countryCodes = new JSONArray();
		try {
			String countryCodesString = fetchCountryCodesList();
			countryCodes = new JSONArray(countryCodesString);
		} catch (Exception e) {
			TrackerService.trackError(context, getClass().getSimpleName(), "Failed to parse JSON as JSONArray", false);
		}
		return countryCodes;
	}

	@Override
	protected void onPostExecute(JSONArray countries) {
		boolean syncSuccess = false;
		if(countries != null){
			DatabaseRepository dbHelper = new DatabaseRepository(context);
			try{
				dbHelper.openWritableDataBase();
				dbHelper.beginTransaction();
				// Codes must be digits only, so parseInt gets no signs or letters; entries failing
				// the pattern are skipped.
				Pattern pattern = Pattern.compile("^[0-9]+$");
				try{
					for (int i = 0; i < countries.length(); i++) {
						JSONObject countryJson = countries.getJSONObject(i);
						// getString throws for a missing key, which ends the loop before
						// setTransactionSuccessful is called, and the outer catch records a failed
						// sync.
						if(countryJson.getString("country_code") != null && countryJson.getString("country_name") != null){
							String countryCodeString = countryJson.getString("country_code");
							Matcher matcher = pattern.matcher(countryCodeString); 
							if(matcher.find()){ // Check regex match on string to avoid crash on parseInt
								String countryName = countryJson.getString("country_name");
								int countryCode = Integer.parseInt(countryCodeString);
								Country country = new Country(countryName, countryCode);
								dbHelper.putCountry(country);
							}
						}
					}
					dbHelper.setTransactionSuccessful();
				} finally {
					// Runs even when an entry throws, so the transaction is closed before the row
					// counts are read.
					dbHelper.endTransaction();
				}

				int oldRows = dbHelper.getRows(Preferences.tableNameCountryCodes());
				int newRows = dbHelper.getRows(Preferences.tempTableNameCountryCodes());
				// The new table must have more than 90% of the old table's rows: with 200 old
				// rows, 181 or more are needed. With an empty old table any single row is enough,
				// while an empty download never passes.
				if(newRows > (oldRows * 0.9)){
					dbHelper.switchCountryCodeTables();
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
				message = context.getString(R.string.message_manual_sync_country_codes_complete);
				new Infobox(context, "", message, "").show();
			} else {
				message = context.getString(R.string.message_sync_country_codes_complete);
			}
			TrackerService.track(context, "Synkronisering av landskoder fullf\u00f8rt", message);
		} else {
			if(manualSync){
				new Infobox(context, "", context.getString(R.string.message_manual_sync_failed), "").show();
			} else {
				TrackerService.trackError(context, getClass().getSimpleName(), "There was an error downloading data. Can be both connection issues or something wrong on the server side. Rescheduling sync for near future.", false);
			}
		}
	}


	/**
	 * Returns the response body as one string, or "" when the status isn't 200 or the request
	 * throws; both cases are tracked.
	 */
	private String fetchCountryCodesList(){
		String result = "";
		try {
			URL url = new URL(Preferences.countryCodesListUrl());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			if(connection.getResponseCode() == 200){
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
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
			TrackerService.trackError(context, getClass().getSimpleName(), "Failed to fetch JSON file: " + e.getMessage(), false);
		}
		return result;
	}
}
