/*
 * Looks up a caller's number off the UI thread. It checks the local database first and, when that
 * reports "ikke_treff" and private mode is off, tries the web service. On the UI thread it then
 * shows the result through SearchResultC and records a tracking event. The Phone's match value
 * "treff" counts as found and "ubekreftet" as unconfirmed.
 */
package controller;

import android.content.Context;
import android.os.AsyncTask;

import data.PreferencesD;
import services.SearchDbService;
import services.SearchWebService;
import data.TrackerD;

import java.net.MalformedURLException;

import models.Phone;

import no.bjarte.telefonterror.android.R;

public class SearchC extends AsyncTask<String, Void, Phone> {

    private Context context;
    private String phoneNumber;
    private boolean manualSearch;

    /**
     * Used for automatic searches from incoming calls; the params given to execute are never read.
     */
    public SearchC(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.manualSearch = false;
    }

    public SearchC(Context context, String phoneNumber, boolean manualSearch) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.manualSearch = manualSearch;
    }

    @Override
    protected Phone doInBackground(String... params) {
        Phone phone;

        // A null or empty number is a hidden caller and yields an empty Phone without any lookup.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            SearchDbService datasource = new SearchDbService();
            Phone phoneFromDb = datasource.getPhoneNumberInfo(context, phoneNumber);

            // No match in the local database, search online
            if (phoneFromDb.getMatch().equals("ikke_treff") && !PreferencesD.getPrivateMode(context)) {
                SearchWebService searchWebApi = new SearchWebService();
                phone = null;

                // A MalformedURLException is tracked and leaves phone null, so the database result
                // is used.
                try {
                    phone = searchWebApi.getPhoneNumberInfo(context, phoneNumber);
                } catch (MalformedURLException e) {
                    TrackerD.trackError(context, this.getClass().getSimpleName(), "Error in HTTP connection: " + e.toString(), false);
                }
                // Only a found or unconfirmed web result replaces the database one, and it is also
                // tracked as missing from the database; any other web result is discarded.
                if (phone != null && (phone.getMatch().equals("treff") || phone.getMatch().equals("ubekreftet"))) {
                    String eventType = manualSearch ? context.getString(R.string.tracking_manual) : context.getString(R.string.tracking_automatic);
                    String category = String.format(context.getString(R.string.tracking_missing_in_database_found_in_webapi), eventType);
                    String label = String.format(context.getString(R.string.tracking_phonenumber), phoneNumber);
                    TrackerD.track(context, category, label);
                    return phone;
                }
            }
            // Reached when the database matched, private mode is on, or the web search gave
            // nothing usable.
            phone = phoneFromDb;
        } else {
            phone = new Phone();
        }

        return phone;
    }

    @Override
    protected void onPostExecute(Phone phone) {
        // Display infobox
        // Runs on the UI thread. The infobox is shown before the result is tracked.
        SearchResultC searchResult = new SearchResultC(context);
        searchResult.displayInfobox(context, phone, manualSearch);

        String phoneNumberTracking = phone.getPhoneNumber();
        String match = "";

        if (phone.getMatch().equals("treff")) {
            match = context.getString(R.string.tracking_found);
        } else if (phone.getMatch().equals("ubekreftet")) {
            match = context.getString(R.string.tracking_not_confirmed);
        } else if (phone.getPhoneNumber() == null || phone.getPhoneNumber().equals("")) {
            // Tested only after the two match values, so a found number is never reported as
            // hidden; hidden callers also get the hidden string in place of their number in the
            // label.
            match = context.getString(R.string.tracking_hidden);
            phoneNumberTracking = context.getString(R.string.tracking_hidden);
        } else {
            match = context.getString(R.string.tracking_not_found);
        }

        // The category combines the search type with the match label chosen above; the label holds
        // the tracked number.
        String eventType = manualSearch ? context.getString(R.string.tracking_manual) : context.getString(R.string.tracking_automatic);
        String category = String.format(context.getString(R.string.tracking_search_result), eventType, match);
        String label = String.format(context.getString(R.string.tracking_phonenumber), phoneNumberTracking);
        TrackerD.track(context, category, label);
    }

}
