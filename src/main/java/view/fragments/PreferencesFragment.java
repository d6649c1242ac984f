/*
 * Loads one preference screen, chosen by the "settings" argument, and sets the activity title to
 * match. Two lookup helpers map the keys search, infobox, block, mute and sync to a title string
 * and an XML resource. Each helper has a Pro map and a free map, and the current purchase state
 * picks which one is used. An unknown or empty key loads nothing and leaves the title unchanged.
 */
package view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import data.PurchasePreferences;

import java.util.HashMap;
import java.util.Map;

import no.bjarte.telefonterror.android.R;

import services.TrackerService;

public class PreferencesFragment extends PreferenceFragment {

    private Context context;

    /**
     * Rebuilds both maps on every call. Search, infobox and sync share one title in both maps, and
     * only block and mute have free-specific titles. For example, ("block", false) returns
     * settings_block_header_free, and an unknown key returns null.
     */
    private static Integer preferencesTitles(String settings, boolean purchased) {
        Map<String, Integer> prefs = new HashMap<>();
        Map<String, Integer> prefsFree = new HashMap<>();
        prefs.put("search", R.string.settings_search_header);
        prefsFree.put("search", R.string.settings_search_header);
        prefs.put("infobox", R.string.settings_infobox_header);
        prefsFree.put("infobox", R.string.settings_infobox_header);
        prefs.put("block", R.string.settings_block_header);
        prefsFree.put("block", R.string.settings_block_header_free);
        prefs.put("mute", R.string.settings_mute_header);
        prefsFree.put("mute", R.string.settings_mute_header_free);
        prefs.put("sync", R.string.settings_sync_header);
        prefsFree.put("sync", R.string.settings_sync_header);
        return purchased ? prefs.get(settings) : prefsFree.get(settings);
    }

    /**
     * Only infobox and sync share one XML file in both maps. For example, ("search", false)
     * returns settings_search_free and ("search", true) returns settings_search.
     */
    private static Integer preferencesResources(String settings, boolean purchased) {
        Map<String, Integer> prefs = new HashMap<>();
        Map<String, Integer> prefsFree = new HashMap<>();
        prefs.put("search", R.xml.settings_search);
        prefsFree.put("search", R.xml.settings_search_free);
        prefs.put("infobox", R.xml.settings_infobox);
        prefsFree.put("infobox", R.xml.settings_infobox);
        prefs.put("block", R.xml.settings_block);
        prefsFree.put("block", R.xml.settings_block_free);
        prefs.put("mute", R.xml.settings_mute);
        prefsFree.put("mute", R.xml.settings_mute_free);
        prefs.put("sync", R.xml.settings_sync);
        prefsFree.put("sync", R.xml.settings_sync);
        return purchased ? prefs.get(settings) : prefsFree.get(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        //Hide home icon from Actionbar:
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
        }

        // The fragment must be created with an arguments bundle. If getArguments returns null,
        // this call throws a NullPointerException.
        String settings = getArguments().getString("settings");

        if (settings != null && settings.length() >= 1) {
            final boolean purchased = PurchasePreferences.getHasPurchasedPro(context);

            Integer header = preferencesTitles(settings, purchased);
            Integer resource = preferencesResources(settings, purchased);

            // Both helpers use the same five keys, so for any key they are either both null or
            // both set. This check skips unknown keys.
            if (header != null && resource != null) {
                getActivity().setTitle(header);
                addPreferencesFromResource(resource);
            }

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // context was assigned in onCreate, which runs before onStart.
        TrackerService.trackView(context, this.getClass().getSimpleName());
    }

}
