package controllers;

import android.content.Context;
import android.telecom.TelecomManager;

import services.TrackerService;

public class EndCallC {

    /**
     * Ends the ringing call through the TelecomManager. It needs the ANSWER_PHONE_CALLS
     * permission; a refusal or a call that was not ended is tracked.
     */
    @SuppressWarnings("deprecation")
    public static void EndCall(Context context) {
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null || !telecomManager.endCall()) {
                TrackerService.trackError(context, "EndCallC", "The call was not ended", false);
            }
        } catch (Exception e) {
            TrackerService.trackError(context, "EndCallC", "Error ending call: " + e.toString(), false);
        }
    }
}
