/*
 * For Pro users, makes sure a repeating alarm broadcasts to SyncController, keeping the next sync
 * time, the interval and a "scheduled" flag in Preferences. It is called on every call broadcast.
 * The alarm is registered again only when the stored time is missing or past, the interval is
 * unset, or the flag is false; otherwise the call changes nothing.
 */
package controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import data.Preferences;
import data.PurchasePreferences;

import java.util.Calendar;
import java.util.Random;

public class ScheduleSyncC {

    public static void scheduleSync(Context context) {
        if (PurchasePreferences.getHasPurchasedPro(context)) {
            long nextSyncTime;
            long syncIntervalMillis;

            boolean syncScheduled = Preferences.getSyncScheduled(context);
            boolean scheduleSync = false;

            // Randomized sync interval between 27 and 31 hours
            Random random = new Random();
            // nextInt(240) yields 0 to 239, so the period is 1620 to 1859 minutes, about 27 to 31
            // hours. It is only used when no interval is stored yet.
            int randomSyncPeriodMinutes = random.nextInt(240) + 1620;

            // Get current time and interval
            Calendar cal = Calendar.getInstance();
            long currentTime = cal.getTimeInMillis();
            boolean setNextSyncTime = false;
            boolean setSyncIntervalMillis = false;

            // Set next sync time two minutes from now, if not scheduled or if it's in the past
            nextSyncTime = Preferences.getNextSyncTime(context);
            // Example: a stored next time of 0, as SettingsLoader writes after a version change,
            // is in the past, so the first sync becomes now + 120000 ms.
            if (!syncScheduled || nextSyncTime < currentTime) {
                long firstSyncTime = 2 * 60 * 1000;
                nextSyncTime = currentTime + firstSyncTime;
                Preferences.putNextSyncTime(context, nextSyncTime);
                setNextSyncTime = true;
            }

            //Set sync intervalPeriod, if not set
            syncIntervalMillis = Preferences.getSyncIntervalMillis(context);
            if (syncIntervalMillis < 1) {
                // The largest value, 1859 * 60 * 1000 = 111540000, still fits in an int, so the
                // product does not overflow before widening to long.
                syncIntervalMillis = randomSyncPeriodMinutes * 60 * 1000;
                Preferences.putSyncIntervalMillis(context, syncIntervalMillis);
                setSyncIntervalMillis = true;
            }

            // Check if a sync is supposed to be scheduled
            if (setNextSyncTime || setSyncIntervalMillis || !Preferences.getSyncScheduled(context)) {
                scheduleSync = true;
            }

            if (scheduleSync) {
                Intent myIntent = new Intent(context, SyncController.class);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // A fixed request code 1 with FLAG_UPDATE_CURRENT gives the same PendingIntent
                // each time, so registering again replaces the earlier alarm instead of adding a
                // second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // RTC does not wake the device; an alarm due while it sleeps is delivered when it
                // next wakes, and inexact repeating lets the system shift delivery.
                alarmManager.setInexactRepeating(AlarmManager.RTC, nextSyncTime, syncIntervalMillis, pendingIntent);
                Preferences.putSyncScheduled(context, true);
            }
        }
    }
}
