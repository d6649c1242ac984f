/*
 * Drives the main screen: the last call's number, the last sync time, the app version and a
 * warning panel for missing permissions. The search button strips the shown number down to digits
 * and runs a SearchController lookup. On Android M and later, the view's creation requests
 * CALL_PHONE (Pro users only) and READ_CONTACTS through the activity, so the results go to the
 * activity's callback. onResume refreshes the number, the warning and the sync time so changes
 * made while the screen was away show up. Fields are set in onCreateView and later callbacks read
 * them.
 */
package view.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import controllers.SearchController;

import data.Preferences;
import data.PurchasePreferences;

import java.util.Date;

import no.bjarte.telefonterror.android.R;

import services.CallLogService;
import services.TrackerService;

public class SearchFragment extends Fragment {

    /**
     * Request codes handed to ActivityCompat.requestPermissions. The activity's permission-result
     * callback receives them back, so they must stay distinct from each other.
     */
    public static final int REQUEST_CODE_CALL_PHONE = 20;
    public static final int REQUEST_CODE_READ_CONTACTS = 30;

    private Context context;
    private Activity activity;
    private TextView searchText;
    private TextView lastSyncText;
    private TextView warningText;
    private TextView warningTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        if(view != null) {
            context = getContext();
            activity = getActivity();
            searchText = (TextView) view.findViewById(R.id.search_text);
            lastSyncText = (TextView) view.findViewById(R.id.last_sync_text);
            warningTitle = (TextView) view.findViewById(R.id.warning_title);
            // Both warning views start hidden; displayPermissionWarning decides whether they are
            // shown.
            warningTitle.setVisibility(View.GONE);
            warningText = (TextView) view.findViewById(R.id.warning_text);
            warningText.setVisibility(View.GONE);
            setLastSyncTime();

            ImageButton searchButton = (ImageButton) view.findViewById(R.id.search_button);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSearchButtonClicked();
                }
            });

            Button helpButton = (Button) view.findViewById(R.id.help_button);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHelpButtonClicked();
                }
            });

            TextView versionText = (TextView) view.findViewById(R.id.version_text);
            // Fills the version name from Preferences into the message_version format string.
            versionText.setText(getString(R.string.message_version, Preferences.getVersionName(context)));

            //Request User permission for Call Phone, if Pro:
            if (PurchasePreferences.getHasPurchasedPro(context)) {
                // Below Android M permissions are granted at install, so the runtime check and
                // request apply only from M onward.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE);
                }
            }
            //Request READ_CONTACTS permission
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
            }


        }

        // Runs right after the requests are sent, before the user can answer them, so on first
        // launch the warning can show. The later onResume call updates it.
        displayPermissionWarning();

        return view;
    }

    /**
     * Resets the text to the base warning, then appends one paragraph per missing permission,
     * separated by a blank line. With both missing, the text is base + "\n\n" + call-phone error +
     * "\n\n" + contacts error. Resetting first keeps repeated calls from onResume from stacking
     * duplicate paragraphs.
     */
    private void displayPermissionWarning() {

        boolean displayWarningText = false;

        warningText.setText(getResources().getText(R.string.warning_text));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            String text = warningText.getText().toString();
            text += "\n\n";
            text += getResources().getText(R.string.permission_error_call_phone);
            warningText.setText(text);

            displayWarningText = true;
        }

        //Make note of eventual missing READ_CONTACTS permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
            String text = warningText.getText().toString();
            text += "\n\n";
            text += getResources().getText(R.string.permission_error_read_contacts);
            warningText.setText(text);

            displayWarningText = true;
        }

        // The title and text are shown or hidden together; if no permission is missing, both are
        // hidden.
        if (displayWarningText) {
            warningTitle.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.GONE);
            warningTitle.setVisibility(View.GONE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        TrackerService.trackView(context, this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the number from the last call, so returning from the phone app shows the newest
        // caller.
        searchText.setText(CallLogService.getLastCall(context));

        displayPermissionWarning();

        setLastSyncTime();
    }

    /**
     * A stored value of 0 or less means no sync has been recorded, and the line is hidden. Any
     * positive value is read as epoch milliseconds and formatted with Preferences.dateformat.
     */
    private void setLastSyncTime() {
        long lastSyncLong = Preferences.getLastSyncTime(context);
        if(lastSyncLong > 0) {
            Date lastSyncTime = new Date(lastSyncLong);

            lastSyncText.setVisibility(View.VISIBLE);
            lastSyncText.setText(context.getString(R.string.last_sync_time, Preferences.dateformat.format(lastSyncTime)));
        }
        else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    private void onSearchButtonClicked() {
        if(searchText != null && searchText.getText() != null) {
            // \D removes every non-digit, so "+47 123 45 678" becomes "4712345678". Input with no
            // digits becomes an empty string, which is still passed on.
            String phoneNumber = searchText.getText().toString().replaceAll("\\D", "");

            SearchController phoneLookup = new SearchController(context, phoneNumber, true);
            phoneLookup.execute();
        }
    }

    /**
     * Starts the help intent from Preferences, then records a tracking event for the click.
     */
    private void onHelpButtonClicked() {
        startActivity(Preferences.getFacebookIntent(context));
        TrackerService.track(context, context.getString(R.string.tracking_category_open_external), context.getString(R.string.tracking_clicked_facebook_button));

    }
}
