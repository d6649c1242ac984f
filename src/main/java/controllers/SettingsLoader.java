/*
 * Runs start-up settings work for MainActivity, driven by comparing the last opened version with
 * the current one. On any version before 40000, preference defaults are applied from five settings
 * screens. On an upgrade, the user is asked about private mode. On any version change, the opened
 * version is saved and the sync values are zeroed. The drawer is opened first and closed after 500
 * ms only when the version is unchanged, so it stays open after an update.
 */
package controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import data.Preferences;

import no.bjarte.telefonterror.android.R;

import view.MainActivity;

public class SettingsLoader {

    private final Context context;
    /**
     * Kept to reach the drawer, the layout inflater and an activity context for the dialog.
     */
    private MainActivity mainActivity;

    public SettingsLoader(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // The application context serves preference access and strings; the dialog itself is built
        // with the activity, which an AlertDialog needs.
        context = mainActivity.getApplicationContext();
    }

    public void loadSettings() {

        int currentVersionNumber = Preferences.getVersionNumber(context);
        int appVersionOpened = Preferences.getVersionNumberOpened(context);

        //Show menu while loading preferences
        mainActivity.getDrawer().openDrawer();

        // Load default settings for versions before 40000
        if (appVersionOpened < 40000) {
            // With readAgain true, the XML defaults are read even if defaults were set before, but
            // keys that already hold a value keep it.
            PreferenceManager.setDefaultValues(mainActivity, R.xml.settings_search, true);
            PreferenceManager.setDefaultValues(mainActivity, R.xml.settings_infobox, true);
            PreferenceManager.setDefaultValues(mainActivity, R.xml.settings_block, true);
            PreferenceManager.setDefaultValues(mainActivity, R.xml.settings_mute, true);
            PreferenceManager.setDefaultValues(mainActivity, R.xml.settings_sync, true);
        }

        // Ask for private mode after update
        if (appVersionOpened < currentVersionNumber) {
            // Shown only when the opened version is lower than the current one. Choosing enable or
            // disable stores private mode; closing the dialog another way leaves it unchanged.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
            LayoutInflater inflater = this.mainActivity.getLayoutInflater();
            dialogBuilder.setView(inflater.inflate(R.layout.alertdialog_confirmprivatemode, null));

            dialogBuilder.setPositiveButton(context.getString(R.string.message_private_mode_enable), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Preferences.putPrivateMode(context, true);
                    dialog.dismiss();
                }
            });

            dialogBuilder.setNegativeButton(context.getString(R.string.message_private_mode_disable), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Preferences.putPrivateMode(context, false);
                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }

        // Store opened version on change, otherwise close drawer
        if (appVersionOpened != currentVersionNumber) {
            // Uses !=, so a lower current version is also stored, though only a higher one shows
            // the dialog.
            Preferences.putVersionNumberOpened(context, currentVersionNumber);

            // Reset sync times so the sync is rescheduled
            Preferences.putNextSyncTime(mainActivity, 0);
            Preferences.putSyncIntervalMillis(mainActivity, 0);
        } else {
            // The Handler is created on the calling thread, so the drawer is closed on that
            // thread's looper after 500 ms.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mainActivity.getDrawer().closeDrawer();
                }
            }, 500);
        }
    }
}
