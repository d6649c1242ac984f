/*
 * Handles phone-state broadcasts. Each broadcast first makes sure the periodic sync is scheduled.
 * When the state is ringing, it starts a background lookup of the caller with SearchC, skipping a
 * repeat of the same number within ten seconds.
 */
package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import data.ContactD;
import data.PreferencesD;
import data.PurchasePreferences;

public class IncomingCallC extends BroadcastReceiver {

    /**
     * Static, so every instance of this receiver in the process shares the debounce state; 0 means
     * no call has been seen yet.
     */
    private static long lastReceiveTime = 0;
    private static String lastReceivePhoneNumber = "0";

    @Override
    public void onReceive(Context context, Intent intent) {
        ScheduleSyncC.scheduleSync(context);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String state = bundle.getString("state");
            if (state != null && state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                String phoneNumber = bundle.getString("incoming_number");
                // A hidden caller arrives with no number; the empty string lets it pass the
                // debounce and always reach the search.
                if (phoneNumber == null) phoneNumber = "";
                long newLastReceiveTime = System.currentTimeMillis();
                // Example: the same number ringing again 4000 ms later is skipped, while 11000 ms
                // later, or a different number, starts a new search.
                long millisSinceLastReceiveTime = newLastReceiveTime - lastReceiveTime;

                //Trying to avoid searching for the same phone number multiple times in a row
                if (lastReceiveTime == 0 || millisSinceLastReceiveTime > 10 * 1000
                        || !phoneNumber.equals(lastReceivePhoneNumber)) {
                    lastReceiveTime = newLastReceiveTime;
                    lastReceivePhoneNumber = phoneNumber;
                    // The lookup is skipped only for a pro user who turned off searching contacts
                    // and whose caller is already a contact.
                    if (phoneNumber.isEmpty() || !PurchasePreferences.getHasPurchasedPro(context) || !PreferencesD.getNotSearchContacts(context) || !ContactD.doesContactExist(context, phoneNumber)) {
                        SearchC call = new SearchC(context, phoneNumber);
                        call.execute();
                    }
                }
            }
        }
    }

}
