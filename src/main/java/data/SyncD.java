package data;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Time;

import controller.CheckInternetConnection;
import controller.ScheduleSyncC;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import models.Phone;

import no.bjarte.telefonterror.android.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import view.ui.Infobox;

/**
 * Downloads the gzipped phone number list, writes it into the temp table and switches it in only
 * when it holds enough rows. A manual sync reports to the user through Infobox; an automatic sync
 * reschedules itself on any failure.
 */
public class SyncD extends AsyncTask<String, Void, JSONArray> {

	private Context context;
	private boolean manualSync = false;

	public SyncD(Context context) {
		this.context = context;
		this.manualSync = false;
	}

	public SyncD(Context context, boolean manualSync) {
		this.context = context;
		this.manualSync = manualSync;
	}

	/**
	 * Runs before doInBackground. A cancelled task does not reach onPostExecute, so the reschedule
	 * has to happen here. A manual sync ignores the WiFi-only preference.
	 */
	@Override
	protected void onPreExecute() {

		// Get connection status
		CheckInternetConnection check = new CheckInternetConnection(context);

		// If connected
		if (check.checkDataConnection()) {

			// Manual sync
			if (manualSync) {

				// Show message
				new Infobox(context, "", context
						.getString(R.string.purchase_description2), "").show();
			}

			// Automatic sync
			else {

				// If WIFI only
				if (PreferencesD.getOnlySyncWifi(context)) {

					// If there is no WIFI connection
					if (!check.checkWifiConnection()) {

						// Track
						TrackerD.track(context, this.getClass().getSimpleName(),
								"Wifi is off, sync cancelled. Rescheduling sync in near future.");

						// Schedule new sync
						rescheduleSync();

						// Cancel
						cancel(true);
					}
				}
			}
		}

		// If not connected
		else {

			// Manual sync
			if (manualSync) {

				// Show message
				new Infobox(context, "", context
						.getString(R.string.purchase_description), "").show();
			}

			// Automatic sync
			else {

				// Track
				TrackerD.track(context, this.getClass().getSimpleName(),
							"No internet connection, sync cancelled. Rescheduling sync in near future.");

				// Schedule new sync
				rescheduleSync();
			}

			// Cancel
			cancel(true);
		}

	}

	/**
	 * Never returns null. Any failure yields an empty array, so the temp table gets no server rows
	 * and the row-count check keeps the active table.
	 */
	@Override
	protected JSONArray doInBackground(String... params) {

		// Create object for JSON data
		JSONArray arr = new JSONArray();

		// A failed download returns an empty string, which JSONObject rejects. A missing
		// "telefonnumre" key also throws. Both end in the catch below.
		try {

			// Fetch and decompress JSON
			String jsonString = fetchAndDecompressPhoneNumbersList();

			// Create JSON as JSONObject
			JSONObject jsonObj = new JSONObject(jsonString);

			// If JSONObject is successfully created
			if (jsonObj.getJSONArray("telefonnumre") != null)

				// Get array of phone numbers
				arr = jsonObj.getJSONArray("telefonnumre");

		} catch (Exception e) {

			// Track
			TrackerD.trackError(context, this.getClass().getSimpleName(),
				"Failed to parse JSON as JSONObject", false);
		}

		// Return result
		return arr;
	}

	/**
	 * Runs on the UI thread. syncSuccess stays false on any exception, so postSyncMessages still
	 * reports the failure.
	 */
	@Override
	protected void onPostExecute(JSONArray arr) {

		// Sync succeeded or not?
		boolean syncSuccess = false;

		// If JSON is successfully downloaded
		if (arr != null) {

			// Create new database object
			DatabaseD db = new DatabaseD(context);

			try {

				// Add new phone numbers to database
				db.openWritableDataBase();
				// If any entry throws, setTransactionSuccessful is skipped while endTransaction
				// still runs from finally, so a partial batch is never marked successful.
				db.beginTransaction();
				try {

					// Add test phone numbers in debug mode
					if (PreferencesD.getVersionName(context).contains("debug")) {

						// Test entries are added only when the version name contains "debug". The
						// same Phone object is refilled for the second entry.
						Phone phone = new Phone();

						// Create test phone number
						phone.setPhoneNumber("99999999");
						phone.setCompanyName("Test Person");
						phone.setCategory("Ikke telefonselger");
						phone.setConfirmed(true);
						db.putPhone(phone);
						
						// Create test phone number
						phone.setPhoneNumber("123");
						phone.setCompanyName("TESTING TESTING");
						phone.setCategory("Ikke telefonselger");
						phone.setConfirmed(true);
						db.putPhone(phone);
						
					}

					// Loop through array
					for (int i = 0; i < arr.length(); i++) {

						// Create temp object for JSON
						JSONObject c = arr.getJSONObject(i);

						// If contact has a phone number
						if (c.getString("telefon") != null) {

							// Create phone number object
							Phone phone = new Phone();
							phone.setPhoneNumber(c.getString("telefon"));
							phone.setCompanyName(c.getString("firma"));
							phone.setCategory(c.getString("kategori"));
							// Only the exact status "godkjent" counts as confirmed. A missing
							// "telefon", "firma", "kategori" or "status" key throws and aborts the
							// whole loop.
							phone.setConfirmed(c.getString("status").equals(
									"godkjent"));

							// Add phone number to db
							db.putPhone(phone);

						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// Get rows in active table
				int activeTableRows = db.getRows(PreferencesD.tableName());
				// Example: with 1000 active rows the temp table needs at least 901 to be switched
				// in. With an empty active table it needs at least one.
				int tempTableRows = db.getRows(PreferencesD.tempTableName());

				// Only update database if temp table has at least 90% the amount
				// of rows of the active table
				if (tempTableRows > activeTableRows * 0.9) {
					db.switchTables();
					// Sync succeeded
					syncSuccess = true;
				}

				// Close database
				db.close();

			} catch (Exception e) {

				db.close();
				// Track
				TrackerD.trackError(context, this.getClass().getSimpleName(),
							"Failed to get JSONObject from JSONArray", false);
			}
		}

		// Called on every path, including after exceptions, so manual syncs always get feedback
		// and automatic ones are rescheduled.
		postSyncMessages(syncSuccess);

	}

	/**
	 * Success stores the last sync time and sends a tracking event. Failure shows a message for a
	 * manual sync and reschedules an automatic one.
	 */
	private void postSyncMessages(boolean syncSuccess) {

		// Sync succeeded or not?
		// Manual or automatic sync?
		if (syncSuccess) {

			String message;

			// Show a message on manual sync
			if (manualSync) {

				// Show message that sync succeeded
				message = context.getString(R.string.private_mode_summary_on);
				new Infobox(context, "", message, "").show();

			} else {
				message = context.getString(R.string.settings_block_header_free);
			}

			// Save last sync time
			Time time = new Time(Time.getCurrentTimezone());
			time.setToNow();
			long dateTime = time.toMillis(false);
			PreferencesD.putLastSyncTime(context, dateTime);

			TrackerD.track(context, "Synkronisering fullf\u00f8rt", message);

		} else {

			// Manual sync
			if (manualSync) {

				// Show message saying something went wrong
				new Infobox(context, "", context
						.getString(R.string.private_mode_title), "").show();

			}

			// Automatic sync
			else {

				// Track error
				TrackerD.trackError(context, this.getClass().getSimpleName(),
						"There was an error downloading data. Can be both connection issues or something wrong on the server side. Rescheduling sync for near future.",
						false);

				// Schedule new sync
				rescheduleSync();
			}

		}

	}

	private void rescheduleSync() {
		
		// Schedule another sync in the near future
		PreferencesD.putSyncScheduled(context, false);
		ScheduleSyncC.scheduleSync(context);
		
	}

	/**
	 * Returns an empty string on a non-200 status or any I/O or protocol error, never null. Lines
	 * are joined without separators, which JSON tolerates.
	 */
	private String fetchAndDecompressPhoneNumbersList() {

		// Buffer for the JSON text
		StringBuilder jsonString = new StringBuilder();

		// Create new HTTP client
		HttpClient httpClient = new DefaultHttpClient();

		// Create GET request
		HttpGet httpGet = new HttpGet(PreferencesD.listUrl());

		try {

			// Execute GET request
			HttpResponse response = httpClient.execute(httpGet);

			// Find status code
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// Status is OK
			if (statusCode == 200) {

				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();

				// The response body must be gzip data. Otherwise the GZIPInputStream constructor
				// throws IOException, which is caught below.
				GZIPInputStream gunzip = new GZIPInputStream(
						new BufferedInputStream(inputStream));

				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(gunzip));
					String line;
					while ((line = br.readLine()) != null) {
						jsonString.append(line);
					}
				} finally {
					// Closing the gzip stream also closes the buffered and entity streams it
					// wraps.
					gunzip.close();
				}

			}

			// Status is not OK
			else {

				// Track error
				TrackerD.trackError(context, this.getClass().getSimpleName(),
						"Failed to download file", false);
			}

		} catch (ClientProtocolException e) {
			// Protocol errors are only printed, not tracked. The empty result still fails parsing
			// in doInBackground.
			e.printStackTrace();
		} catch (IOException e) {

			// Track error
			TrackerD.trackError(context, this.getClass().getSimpleName(),
					"Failed to read GZipped JSON file", false);
		}

		return jsonString.toString();
	}

}
