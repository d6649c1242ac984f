/*
 * Turns one search result into feedback for the user: a log line, a notification, an infobox
 * redrawn each second on a worker thread, and, for Pro users on automatic searches, muting the
 * ringer or ending the call. The ringer mode saved when muting is put back by a PhoneStateListener
 * once the call leaves the ringing state. displayInfobox fills the fields that the thread and the
 * listener read later. Both are started from inside it, after the fields are set. One instance
 * serves one search result.
 */
package controllers;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import data.Preferences;
import data.PurchasePreferences;

import models.Phone;

import no.bjarte.telefonterror.android.R;

import services.LogService;
import services.TrackerService;

import view.ui.DisplayNotification;
import view.ui.Infobox;

class SearchResultController {

    private final Context context;
    private AudioManager audioManager;
    /**
     * Starting value only. It is written back to the ringer only after mutePhone has replaced it
     * with the real saved mode and set ringerModeChanged.
     */
    private int oldRingerMode = 999;
    private boolean ringerModeChanged = false;
    private int roundCounter;
    /**
     * Number of one-second infobox rounds: 3 for manual searches, otherwise the stored preference.
     */
    private int infoboxDisplayTime;
    private Infobox infobox;

    public SearchResultController(Context context) {
        this.context = context;
    }

    public void displayInfobox(Context context, Phone phone, boolean manualSearch) {

        // With no context, only an error is tracked; nothing is logged, shown or muted.
        if (context == null) {
            TrackerService.trackError(null, getClass().getSimpleName(), "Context is null", false);
        } else {

            // The default of 3 is kept for manual searches because the preference is read only
            // when manualSearch is false.
            infoboxDisplayTime = 3;
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (phone != null) {

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                String infoboxTextMainTitle = "";
                String infoboxTextLine1 = "";
                String infoboxTextLine2 = "";
                String notificationTitle = "";
                String notificationText = "";
                boolean displayInfobox = false;

                // Use the preferred display time, unless manual search
                if (!manualSearch) {
                    infoboxDisplayTime = Preferences.getInfoboxDisplayTime(context);
                }

                // DISPLAY PHONE INFO
                // If MATCH, display phone info
                if (phone.getMatch().equals("treff") || phone.getMatch().equals("ubekreftet")) {

                    displayInfobox = true;

                    // Content for Log
                    LogService.log(context, phone.getPhoneNumber() + ": " + phone.getCompanyName());

                    // Content for Infobox
                    infoboxTextMainTitle = phone.getPhoneNumber();
                    infoboxTextLine1 = context.getString(R.string.message_company) + ": " + phone.getCompanyName();

                    // Content for Notification
                    notificationTitle = phone.getPhoneNumber() + ": " + phone.getCompanyName();

                    // Only add category if filled in
                    if (phone.getCategory().length() > 0) {

                        // Content for Infobox
                        infoboxTextLine2 = context.getString(R.string.message_category) + ": " + phone.getCategory();

                        // Content for Notification
                        notificationText = context.getString(R.string.message_category) + ": " + phone.getCategory();
                    }

                    // Append country name, if known
                    if (phone.getCountry() != null) {

                        // Infobox
                        infoboxTextMainTitle += " (" + phone.getCountry().getName() + ")";

                        // Notification
                        notificationTitle += " (" + phone.getCountry().getName() + ")";
                    }

                    // If pro, either mute or block number, according to preferences
                    if (PurchasePreferences.getHasPurchasedPro(context)) {
                        // Muting and ending the call both apply to automatic searches only. When
                        // both preferences are on, the phone is muted and the call is also ended.
                        if (Preferences.getMutePhone(context) && !manualSearch) {
                            mutePhone(context);
                        }

                        if (Preferences.getBlockPhone(context) && !manualSearch) {
                            EndCallC.EndCall(context);
                        }
                    }

                } else {

                    displayInfobox = false;

                    // If number is not hidden
                    if (phone.getPhoneNumber() != null && phone.getPhoneNumber().length() >= 1) {

                        // Content for Infobox
                        infoboxTextMainTitle = phone.getPhoneNumber();

                        // Company name known
                        if (phone.getCompanyName() != null && phone.getCompanyName().length() > 0
                                && !phone.getCompanyName().equals(context.getString(R.string.message_unknown))) {

                            // Content for Log
                            LogService.log(context, phone.getPhoneNumber() + ": " + phone.getCompanyName());

                            // Content for Infobox
                            infoboxTextLine1 = context.getString(R.string.message_company) + ": " + phone.getCompanyName();

                            // Content for Notification
                            notificationTitle = phone.getPhoneNumber() + ": " + phone.getCompanyName();
                            notificationText = context.getString(R.string.message_known_company_probably_not_telemarketer);

                        } else {

                            // Content for Log
                            LogService.log(context, phone.getPhoneNumber() + ": " + context.getString(R.string.message_unknown));

                            // Content for Infobox
                            infoboxTextLine1 = context.getString(R.string.message_unknown_number_probably_not_telemarketer);

                            // Content for Notification
                            notificationTitle = phone.getPhoneNumber() + ":  " + context.getString(R.string.message_unknown_number);
                            notificationText = context.getString(R.string.message_probably_not_telemarketer);
                        }

                        // Display, unless pro user only wants hits displayed
                        if (!PurchasePreferences.getHasPurchasedPro(context) || !Preferences.getOnlyDisplayHits(context)) {
                            displayInfobox = true;
                        }

                    } else {

                        // Hidden numbers are always shown, and Pro users may mute or end them
                        // through separate hidden-number preferences.
                        displayInfobox = true;

                        // Content for Log
                        LogService.log(context, context.getString(R.string.message_hidden_number));

                        // Content for Infobox
                        infoboxTextMainTitle = context.getString(R.string.message_hidden_number);

                        // Content for Notification
                        notificationTitle = context.getString(R.string.message_hidden_number);

                        // If pro, either mute or block hidden numbers, according to preferences
                        if (PurchasePreferences.getHasPurchasedPro(context)) {
                            if (Preferences.getMutePhoneHidden(context) && !manualSearch) {
                                mutePhone(context);
                            }
                            if (Preferences.getBlockPhoneHidden(context) && !manualSearch) {
                                EndCallC.EndCall(context);
                            }
                        }
                    }
                }

                // If a notification should be shown
                if (displayInfobox && !manualSearch) {
                    // Notifications are raised only for automatic searches; manual searches get
                    // just the infobox.
                    new DisplayNotification(context, notificationTitle, notificationText);
                }

                // If not manual search, listen for incoming phone calls
                if (!manualSearch) {
                    // The listener is registered on every automatic search, even when nothing was
                    // muted. Restoring then does nothing, but the listener still removes itself at
                    // the first non-ringing state.
                    startPhoneStateListener(telephonyManager);
                }

                // If an infobox should be shown
                if (displayInfobox || manualSearch) {

                    // Show infobox
                    infobox = new Infobox(context, infoboxTextMainTitle, infoboxTextLine1, infoboxTextLine2);
                    // Needs infobox and infoboxDisplayTime set first, since the worker thread
                    // reads both fields.
                    fireLongInfobox();
                }
            } else {
                LogService.log(context, context.getString(R.string.message_no_search_result));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void mutePhone(Context context) {
        // Pro is checked again here, so the ringer is never changed for free users whatever the
        // caller checked.
        if (PurchasePreferences.getHasPurchasedPro(context)) {
            if (audioManager != null) {
                // The current mode is saved before changing it, so restoreRingerMode returns to
                // silent, vibrate or normal as it was.
                oldRingerMode = audioManager.getRingerMode();
                int ringerMode = AudioManager.RINGER_MODE_SILENT;

                if (Preferences.getVibrateNotMute(context)) {
                    ringerMode = AudioManager.RINGER_MODE_VIBRATE;
                }

                audioManager.setRingerMode(ringerMode);
                ringerModeChanged = true;
            } else {
                TrackerService.trackError(context, getClass().getSimpleName(), "AudioManager was null", false);
            }
        }
    }

    /**
     * Starts a thread that calls show once per second. Example: with infoboxDisplayTime 3, it
     * shows at about 0, 1 and 2 s and ends near 3 s. Any exception, including an interrupted
     * sleep, is tracked and stops the loop.
     */
    private void fireLongInfobox() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    roundCounter = 0;
                    while (roundCounter < infoboxDisplayTime) {
                        infobox.show();
                        sleep(1000);
                        roundCounter++;
                    }

                } catch (Exception e) {
                    TrackerService.trackError(context, getClass().getSimpleName(), "Error displaying infobox: " + e.getMessage(), false);
                }
            }
        };

        thread.start();
    }

    private void startPhoneStateListener(final TelephonyManager telephonyManager) {
        final PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // While ringing the mute stays. Any other state, such as answered or idle,
                    // restores the saved ringer mode once and ends the listening.
                    case TelephonyManager.CALL_STATE_RINGING:
                        break;
                    default:
                        restoreRingerMode();
                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }

            private void restoreRingerMode() {
                // Only a mute made by this instance is undone; otherwise the user's ringer setting
                // is left alone.
                if (ringerModeChanged) {
                    if (audioManager != null) {
                        audioManager.setRingerMode(oldRingerMode);
                    } else {
                        TrackerService.trackError(context, getClass().getSimpleName(), "audioManager was null", false);
                    }
                }
            }
        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
