/*
 * Keeps a repeating alarm aimed at SyncC for pro users. It stores the next sync time, the interval
 * and a scheduled flag in preferences, so later calls reuse them. It runs on every phone-state
 * broadcast and sets the alarm only when that stored state is missing or the next sync time has
 * passed.
 */
package controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import data.PreferencesD;
import data.PurchasePreferences;

import java.util.Random;

public class ScheduleSyncC {

    public static void scheduleSync(Context context) {
        if (PurchasePreferences.getHasPurchasedPro(context)) {

            final boolean syncScheduled = PreferencesD.getSyncScheduled(context);
            final long minutesInHour = 60;
            final long millisInMinute = 1000 * 60;

            Random rnd = new Random();
            final long minIntervalMinutes = 27 * minutesInHour;
            final long maxIntervalMinutes = 31 * minutesInHour;
            // nextInt(240) gives 0 to 239, so the interval falls between 1620 and 1859 minutes,
            // roughly 27 to 31 hours.
            final long syncIntervalMinutes = rnd.nextInt((int) (maxIntervalMinutes - minIntervalMinutes)) + minIntervalMinutes;

            Time time = new Time(Time.getCurrentTimezone());
            time.setToNow();
            long currentTime = time.toMillis(false);

            boolean createAlarm = false;
            long nextSyncTime = PreferencesD.getNextSyncTime(context);
            // If the sync was never scheduled or the stored time has already passed, the first
            // sync is set two minutes from now.
            if (!syncScheduled || nextSyncTime < currentTime) {
                final long millisecondsToNextSync = 2 * millisInMinute;
                nextSyncTime = currentTime + millisecondsToNextSync;
                PreferencesD.putNextSyncTime(context, nextSyncTime);
                createAlarm = true;
            }

            long syncInterval = PreferencesD.getSyncIntervalMillis(context);
            // A stored interval below 1 ms means none was saved yet; the random one is saved so
            // later runs keep the same interval.
            if (syncInterval < 1) {
                syncInterval = syncIntervalMinutes * 60 * 1000;
                PreferencesD.putSyncIntervalMillis(context, syncInterval);
                createAlarm = true;
            }

            if (createAlarm || !PreferencesD.getSyncScheduled(context)) {
                Intent intent = new Intent(context, SyncC.class);

                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
                // so setting the alarm again replaces the earlier repeating alarm instead of
                // adding one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC does not wake the device, and the inexact repeat lets the system shift the
                // delivery times.
                alarmMgr.setInexactRepeating(AlarmManager.RTC, nextSyncTime, syncInterval, pendingIntent);

                PreferencesD.putSyncScheduled(context, true);
            }
        }
    }
}
