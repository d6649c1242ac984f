/*
 * Alarm receiver that clears the stored next-sync time and starts a SyncD run; ScheduleSyncC aims
 * its repeating alarm here.
 */
package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import data.PreferencesD;
import data.SyncD;

public class SyncC extends BroadcastReceiver {
    public SyncC() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferencesD.resetNextSyncTime(context);
        SyncD syncData = new SyncD(context);
        syncData.execute();

    }
}
