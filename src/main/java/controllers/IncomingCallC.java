/*
 * On each phone-state broadcast, keeps the background sync scheduled and, when the phone is
 * ringing, starts an asynchronous lookup of the caller's number. The static fields hold the last
 * handled number and time across broadcasts. They drop repeats of the same ringing event before
 * any search is made.
 */
package controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import data.Preferences;
import data.PurchasePreferences;

import services.ContactService;

public class IncomingCallC extends BroadcastReceiver {

    /**
     * Zero means no ringing broadcast has been handled yet. Static, so the value is shared by
     * every receiver instance in the process rather than lost with each new instance.
     */
    private static long lastReceiveTime = 0;
    private static String lastReceivePhoneNumber = "0";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Schedule sync
        ScheduleSyncC.scheduleSync(context);

        // With no extras, only the sync scheduling above takes effect.
        Bundle bundle = intent.getExtras();

        // If new incoming call
        if (bundle != null) {

            String state = bundle.getString("state");
            if (state != null) {
                // Only the ringing state leads to a lookup; off-hook, idle or unknown states do
                // nothing further.
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {

                    // Get incoming phone number
                    String phoneNumber = bundle.getString("incoming_number");
                    // A missing number becomes "", which the later search and display code handle
                    // as a hidden number.
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }

                    // Ignore repeated broadcasts for the same number within 10 seconds
                    long newLastReceiveTime = System.currentTimeMillis();
                    long millisSinceLastReceiveTime = newLastReceiveTime - lastReceiveTime;
                    // Example: the same number rings at t and again at t+4000 ms, so the second
                    // broadcast returns; at t+12000 it is handled again. The window counts from
                    // the last handled broadcast, and two hidden calls ("") within 10 s also count
                    // as repeats.
                    if (lastReceiveTime != 0 && millisSinceLastReceiveTime <= 10000 && phoneNumber.equals(lastReceivePhoneNumber)) {
                        return;
                    } else {
                        lastReceiveTime = newLastReceiveTime;
                        lastReceivePhoneNumber = phoneNumber;
                    }

                    // Search, unless pro user has chosen not to search contacts and the number is a contact
                    if (phoneNumber.isEmpty() || !PurchasePreferences.getHasPurchasedPro(context) || !Preferences.getNotSearchContacts(context) || !ContactService.doesContactExist(context, phoneNumber)) {
                        // The two-argument constructor marks this as an automatic, not manual,
                        // search.
                        SearchController phoneLookup = new SearchController(context, phoneNumber);
                        phoneLookup.execute();
                    }
                }
            }
        }
    }
}
