/*
 * Resolves a phone number to a Phone on a background thread, then hands the result to
 * SearchResultController and records a tracking event on the UI thread. The local database is
 * searched first. The web service is asked only when the database reports "ikke_treff" and private
 * mode is off. manualSearch separates searches the user starts from automatic ones started by an
 * incoming call. It changes the tracking labels and, further on, whether the phone is muted or the
 * call ended.
 */
package controllers;

import android.content.Context;
import android.os.AsyncTask;

import data.Preferences;

import java.net.MalformedURLException;

import models.Phone;

import no.bjarte.telefonterror.android.R;

import services.SearchDbService;
import services.SearchWebService;
import services.TrackerService;

public class SearchController extends AsyncTask<String, Void, Phone> {

    private final Context context;
    private final String phoneNumber;
    /**
     * False for automatic searches from an incoming call; true only when a caller passes it to the
     * three-argument constructor.
     */
    private final boolean manualSearch;

    public SearchController(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.manualSearch = false;
    }

    public SearchController(Context context, String phoneNumber, boolean manualSearch) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.manualSearch = manualSearch;
    }

    /**
     * The number comes from the constructor, not from the execute arguments; the incoming-call
     * path calls execute() with none.
     */
    @Override
    protected Phone doInBackground(String... string) {

        // Get number info
        Phone phone;
        // No lookup is made for a null or empty number; a new Phone is passed on, and
        // onPostExecute tracks it as hidden when its number is null or empty.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phone = new Phone();
        } else {

            //Search db for phone number
            SearchDbService searchDbService = new SearchDbService();
            phone = searchDbService.getPhoneNumberInfo(context, phoneNumber);

            // If not found and not privatemode, call searchwebservice
            if (phone.getMatch().equals("ikke_treff") && !Preferences.getPrivateMode(context)) {

                SearchWebService searchWebService = new SearchWebService();
                Phone phoneFromWebService = null;

                // Search web service
                try {
                    phoneFromWebService = searchWebService.getPhoneNumberInfo(context, phoneNumber);
                } catch (MalformedURLException e) {
                    // The error is tracked and not rethrown, so phoneFromWebService stays null and
                    // the database result is returned.
                    TrackerService.trackError(context, getClass().getSimpleName(), "Error in HTTP connection: " + e.toString(), false);
                }

                // If found, return search results from web service call and track missing in database
                if (phoneFromWebService != null && (phoneFromWebService.getMatch().equals("treff") || phoneFromWebService.getMatch().equals("ubekreftet"))) {

                    String sourceOfSearch;
                    if (manualSearch) {
                        sourceOfSearch = context.getString(R.string.tracking_manual);
                    } else {
                        sourceOfSearch = context.getString(R.string.tracking_automatic);
                    }
                    String trackingCategory = String.format(context.getString(R.string.tracking_missing_in_database_found_in_webapi), sourceOfSearch);
                    String trackingAction = String.format(context.getString(R.string.tracking_phonenumber), phoneNumber);
                    TrackerService.track(context, trackingCategory, trackingAction);

                    return phoneFromWebService;
                }

            }
        }
        return phone;
    }

    @Override
    protected void onPostExecute(Phone phone) {
        // Runs on the UI thread after doInBackground, so the infobox and call handling start from
        // there.
        SearchResultController searchResultController = new SearchResultController(context);
        searchResultController.displayInfobox(context, phone, manualSearch);

        //Track search result
        String trackingResult;
        String trackingPhoneNumber = phone.getPhoneNumber();

        // The match value is checked before the number, so a hit is tracked as found or not
        // confirmed even without a number. The hidden label is used only for non-hits with no
        // number, and it also replaces the number in the action.
        if (phone.getMatch().equals("treff")) {
            trackingResult = context.getString(R.string.tracking_found);
        } else if (phone.getMatch().equals("ubekreftet")) {
            trackingResult = context.getString(R.string.tracking_not_confirmed);
        } else if (phone.getPhoneNumber() == null || phone.getPhoneNumber().equals("")) {
            trackingResult = context.getString(R.string.tracking_hidden);
            trackingPhoneNumber = context.getString(R.string.tracking_hidden);
        } else {
            trackingResult = context.getString(R.string.tracking_not_found);
        }

        String sourceOfSearch;
        if (manualSearch) {
            sourceOfSearch = context.getString(R.string.tracking_manual);
        } else {
            sourceOfSearch = context.getString(R.string.tracking_automatic);
        }

        // The category format takes the source first and the result second.
        String trackingCategory = String.format(context.getString(R.string.tracking_search_result), sourceOfSearch, trackingResult);
        String trackingAction = String.format(context.getString(R.string.tracking_phonenumber), trackingPhoneNumber);
        TrackerService.track(context, trackingCategory, trackingAction);
    }
}
