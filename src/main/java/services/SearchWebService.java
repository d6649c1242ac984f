/*
 * Fetches number info from the web API and maps the JSON reply onto a Phone. It first checks for a
 * data connection, then sends a GET to the API URL with the number appended and reads the whole
 * body into one string. A second step parses that string. No connection, a non-200 status, a
 * request exception or unparsable JSON are each tracked and reported through a message in the
 * company name.
 */
package services;

import android.content.Context;

import data.Preferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import models.Country;
import models.Phone;

import no.bjarte.telefonterror.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchWebService {

	public Phone getPhoneNumberInfo(Context context, String phoneNumber) throws MalformedURLException {
		Phone phoneModel = new Phone();
		if (context != null && phoneNumber != null) {
			phoneModel.setPhoneNumber(phoneNumber);
			ConnectivityService checkInternet = new ConnectivityService(context);
			if(!checkInternet.checkDataConnection()){
				TrackerService.trackError(context, "SearchWebService", "No internet connection", false);
				phoneModel.setCompanyName(context.getString(R.string.message_couldnt_connect_to_internet));
			} else {
				URL url;
				String result;
				try {
					url = new URL(Preferences.apiUrl() + phoneNumber);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					// Only status 200 counts as success; any other status returns at once with the
					// server error message.
					if(connection.getResponseCode() == 200){
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder response = new StringBuilder();
						String inputLine;			
						// Lines are joined without their line breaks.
						while ((inputLine = bufferedReader.readLine()) != null)
							response.append(inputLine);
						bufferedReader.close();
						result = response.toString();
					} else {
						phoneModel.setCompanyName(context.getString(R.string.message_couldnt_connect_to_server));
						return phoneModel;
					}
					
				} catch (Exception e) {
					TrackerService.trackError(context, getClass().getSimpleName(), "Error in HTTP connection: " + e.toString(), false);
					phoneModel.setCompanyName(context.getString(R.string.message_couldnt_connect_to_server));
					return phoneModel;
				}

				try {
					JSONObject json = new JSONObject(result);
					if(json != JSONObject.NULL){
						phoneModel.setMatch(json.getString("funnet"));
						phoneModel.setPhoneNumber(json.getString("telefon"));
						// Only the two match values for a found number fill in company, category
						// and country; any other value takes the not-found branch.
						if(phoneModel.getMatch().equals("treff") || phoneModel.getMatch().equals("ubekreftet")){
							// A country is set only when both a positive code and a non-empty name
							// are present, and only then does the number get a leading plus sign.
							if(json.optInt("landskode") > 0 && json.optString("land").length() > 0){
								phoneModel.setCountry(new Country(json.getString("land"), json.getInt("landskode")));
								phoneModel.setPhoneNumber("+" + phoneModel.getPhoneNumber());
							}
							phoneModel.setCompanyName(json.getString("firma"));
							phoneModel.setCategory(json.getString("kategori"));
						} else {
							// The company name is replaced with the unknown text only when nothing
							// was set before.
							if(phoneModel.getCompanyName() == null || phoneModel.getCompanyName().length() < 1){
								phoneModel.setCompanyName(context.getString(R.string.message_unknown));
							}
							phoneModel.setCategory(context.getString(R.string.message_unknown));
						}
					}
				} catch (JSONException e) {
					// A missing required key such as firma also throws and lands here, so fields
					// filled before it stay next to the read-error message.
					TrackerService.trackError(context, getClass().getSimpleName(), "Error parsing data as JSON: " + e.toString(), false);
					phoneModel.setCompanyName(context.getString(R.string.message_couldnt_read_data_from_server));
				}
			}
		}
		return phoneModel;
	}
}
