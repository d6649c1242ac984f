/*
 * Turns a lookup result into what the user sees and what happens to the ringing call. It builds
 * header and body text for an on-screen infobox and a title and text for a notification, then
 * decides whether to show them. For pro users on automatic searches, it may silence or end the
 * call. After an automatic search, it listens for the call leaving the ringing state and puts back
 * the ringer mode it changed. The saved ringer mode and the AudioManager live in instance fields
 * shared with that listener, and SearchC creates a new instance for each search.
 */
package controller;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import controllers.EndCallC;

import data.LogD;
import data.PreferencesD;
import data.PurchasePreferences;
import data.TrackerD;

import models.Phone;

import no.bjarte.telefonterror.android.R;

import view.ui.DisplayNotification;
import view.ui.Infobox;

public class SearchResultC {

    /**
     * Written back only when ringerModeChanged is set, so this initial value is never applied.
     */
    private int oldRingerMode = 999;
    private boolean ringerModeChanged = false;
    private int infoboxDisplayTime;
    private Context context;
    private Infobox infobox;
    private AudioManager audioManager;
    /**
     * A field rather than a local because the anonymous display thread increments it.
     */
    private int roundCounter;

    public SearchResultC(Context context) {
        this.context = context;
    }

    public void displayInfobox(Context context, Phone phone, boolean manualSearch) {
        // With no context nothing is shown or changed; only an error is tracked.
        if (context == null) {
            TrackerD.trackError(context, this.getClass().getSimpleName(), "Context is null", false);
        } else {
            String headerText = "";
            String bodyText = "";
            String bodyText2 = "";
            String notificationTitle = "";
            String notificationText = "";
            // Manual searches keep this 3-second default; automatic ones take the user's setting
            // below.
            this.infoboxDisplayTime = 3;
            boolean doDisplayInfobox = false;
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // A null Phone is only logged; no notification, infobox or listener follows.
            if (phone == null) {
                LogD.log(context, context.getString(R.string.only_display_hits_summary_off));
            } else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (!manualSearch) {
                    this.infoboxDisplayTime = PreferencesD.getInfoboxDisplayTime(context);
                }

                // A found or unconfirmed number is always displayed, with the category as a second
                // line when present.
                if (phone.getMatch().equals("treff") || phone.getMatch().equals("ubekreftet")) {
                    doDisplayInfobox = true;
                    LogD.log(context, phone.getPhoneNumber() + ": " + phone.getCompanyName());

                    headerText = phone.getPhoneNumber();
                    bodyText = context.getString(R.string.mute_phone_summary_on) + ": " + phone.getCompanyName();
                    notificationTitle = phone.getPhoneNumber() + ": " + phone.getCompanyName();
                    // The category must be non-null here; only the company name is null-checked in
                    // the unknown-number branch.
                    if (phone.getCategory().length() > 0) {
                        bodyText2 = context.getString(R.string.mute_phone_summary_off) + ": " + phone.getCategory();
                        notificationText = context.getString(R.string.mute_phone_summary_off) + ": " + phone.getCategory();
                    }

                    if (PurchasePreferences.getHasPurchasedPro(context)) {
                        // Muting and ending the call happen only for automatic searches by pro
                        // users with the matching setting on.
                        if (PreferencesD.getMutePhone(context) && !manualSearch) {
                            mutePhone(context);
                        }
                        if (PreferencesD.getBlockPhone(context) && !manualSearch) {
                            EndCallC.EndCall(context);
                        }
                    }
                } else if(phone.getPhoneNumber() == null || phone.getPhoneNumber().length() < 1){
                    // A hidden caller has no number; it gets a fixed title and follows the
                    // separate hidden-number mute and block settings.
                    doDisplayInfobox = true;
                    LogD.log(context, context.getString(R.string.only_display_hits_title));
                    headerText = context.getString(R.string.only_display_hits_title);
                    notificationTitle = context.getString(R.string.only_display_hits_title);

                    if (PurchasePreferences.getHasPurchasedPro(context)) {
                        if (PreferencesD.getMutePhoneHidden(context) && !manualSearch) {
                            mutePhone(context);
                        }
                        if (PreferencesD.getBlockPhoneHidden(context) && !manualSearch) {
                            EndCallC.EndCall(context);
                        }
                    }
                } else {
                    headerText = phone.getPhoneNumber();
                    // A missing company name, or one equal to the default header string, counts as
                    // no information.
                    if (phone.getCompanyName() == null || phone.getCompanyName().length() <= 0 || phone.getCompanyName().equals(context.getString(R.string.settings_infobox_header))) {
                        //No info in phone
                        LogD.log(context, phone.getPhoneNumber() + ": " + context.getString(R.string.settings_infobox_header));

                        bodyText = context.getString(R.string.settings_mute_header_free);
                        notificationTitle = phone.getPhoneNumber() + ":  " + context.getString(R.string.settings_mute_header);
                        notificationText = context.getString(R.string.settings_block_header);
                    } else {
                        //Company found in phone search
                        LogD.log(context, phone.getPhoneNumber() + ": " + phone.getCompanyName());

                        bodyText = context.getString(R.string.mute_phone_summary_on) + ": " + phone.getCompanyName();
                        notificationTitle = phone.getPhoneNumber() + ": " + phone.getCompanyName();
                        notificationText = context.getString(R.string.only_display_hits_summary_on);
                    }

                    // Unknown numbers are displayed unless a pro user chose to see only hits.
                    if (!PurchasePreferences.getHasPurchasedPro(context) || !PreferencesD.getOnlyDisplayHits(context)) {
                        doDisplayInfobox = true;
                    }
                }

                // Notifications come only from automatic searches.
                if (doDisplayInfobox && !manualSearch) {
                    new DisplayNotification(context, notificationTitle, notificationText);
                }

                // The listener starts even when nothing was muted; restoreRingerMode then changes
                // nothing.
                if (!manualSearch) {
                    startPhoneStateListener(telephonyManager);
                }

                // A manual search always shows the infobox, whatever the match.
                if (doDisplayInfobox || manualSearch) {
                    infobox = new Infobox(context, headerText, bodyText, bodyText2);
                    fireLongInfobox();
                }

            }
        }
    }

    /**
     * The current mode is saved before it is changed, so the listener can return to it. Vibrate
     * replaces silent when the user prefers it.
     */
    private void mutePhone(Context context) {
        if (PurchasePreferences.getHasPurchasedPro(context)) {
            if (audioManager != null) {
                oldRingerMode = audioManager.getRingerMode();
                int newMuteMode = AudioManager.RINGER_MODE_SILENT;
                if (PreferencesD.getVibrateNotMute(context)) {
                    newMuteMode = AudioManager.RINGER_MODE_VIBRATE;
                }
                audioManager.setRingerMode(newMuteMode);
                ringerModeChanged = true;
            } else {
                TrackerD.trackError(context, this.getClass().getSimpleName(), "AudioManager was null", false);
            }
        }
    }

    /**
     * Example: with infoboxDisplayTime 3, show() runs at about 0, 1 and 2 seconds, then the thread
     * ends. infobox and infoboxDisplayTime are set before start(), and the thread reads them.
     */
    private void fireLongInfobox() {
        final int displayIntervalMillis = 1000;

        Thread thread = new Thread() {
            @Override public void run() {
                try {
                    // Show the infobox once per second for infoboxDisplayTime seconds
                    roundCounter = 0;
                    while(roundCounter < infoboxDisplayTime) {
                        infobox.show();
                        sleep(displayIntervalMillis);
                        roundCounter++;
                    }
                } catch (Exception e) {
                    // An interrupted sleep or any error from show() ends the loop early and is
                    // tracked.
                    TrackerD.trackError(context, this.getClass().getSimpleName(), "Error displaying infobox: " + e.getMessage(), false);
                }
            }
        };

        thread.start();
    }

    private void startPhoneStateListener(final TelephonyManager telephonyManager) {
        int PHONE_STATE_LISTENER_FLAGS = PhoneStateListener.LISTEN_CALL_STATE;

        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            // Any state other than ringing, such as answered or idle, restores the ringer mode once and
            // ends the listening.
            @Override public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    // Still ringing: keep listening and leave the ringer as it is.
                    case TelephonyManager.CALL_STATE_RINGING:
                        break;
                    default:
                        restoreRingerMode();
                        // Unregisters itself, so the ringer is restored at most once per call.
                        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                        break;
                }

                super.onCallStateChanged(state, incomingNumber);
            }

            private void restoreRingerMode() {
                if (ringerModeChanged) {
                    if (audioManager != null) {
                        audioManager.setRingerMode(oldRingerMode);
                    } else {
                        TrackerD.trackError(context, this.getClass().getSimpleName(), "audioManager was null", false);
                    }
                }
            }
        };

        // LISTEN_CALL_STATE limits the callbacks to call state changes.
        telephonyManager.listen(phoneStateListener, PHONE_STATE_LISTENER_FLAGS);
    }
}
