/*
 * Receives the repeating sync alarm set by ScheduleSyncC. It resets the stored next sync time,
 * then starts two asynchronous tasks, one syncing phone numbers and one syncing country codes. The
 * two tasks are started one after the other and are not ordered or waited on.
 */
package controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import data.Preferences;

import services.SyncCountryCodesService;
import services.SyncPhoneNumbersService;

public class SyncController extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.resetNextSyncTime(context);

        SyncPhoneNumbersService syncPhoneNumbersService = new SyncPhoneNumbersService(context);
        syncPhoneNumbersService.execute();

        SyncCountryCodesService syncCountryCodesService = new SyncCountryCodesService(context);
        syncCountryCodesService.execute();
    }
}
