/*
 * Robolectric tests of incoming-call handling for Pro and free users. Calls are driven by
 * LookupServerRule's ring and idle helpers. A shadow TelecomManager counts endCall requests in a
 * static counter that setUp resets. Each test reads the AudioManager ringer mode while the call
 * rings and after stopRinging, to check that muting is undone and that one call does not undo
 * another call's ringer change.
 */
package controllers;

import static controllers.LookupServerRule.idle;
import static controllers.LookupServerRule.ring;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import data.PurchasePreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/**
 * Pro users' calls from telemarketers and hidden numbers are muted and ended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallHandlingTest.RecordingTelecomManager.class)
public class CallHandlingTest {

    /** Robolectric's TelecomManager ends no call; this one counts the calls it was asked to end. */
    @Implements(TelecomManager.class)
    public static class RecordingTelecomManager extends ShadowTelecomManager {
        /**
         * Static so the test can read it without reaching the shadow instance, which Robolectric
         * creates itself. It is reset in setUp so that counts don't carry over between tests.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            // Returning true means EndCallC sees the call as ended and tracks no error.
            return true;
        }
    }

    @Rule
    public LookupServerRule server = new LookupServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager audio;

    @Before
    public void setUp() {
        RecordingTelecomManager.ended = 0;
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal makes any mute or vibrate set by the app visible in the assertions.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    private void stopRinging() {
        // Sets the shadow phone state to idle, as when the call stops, and then calls idle().
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
    }

    @Test
    public void proMutesAndEndsATelemarketerAndRestoresTheRinger() {
        PurchasePreferences.putHasPurchasedPro(app, true);

        ring("23456789");

        // While the listed number rings the phone is silent, and exactly one end request was made.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(1, RecordingTelecomManager.ended);
        stopRinging();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void proVibratesForAHiddenNumberWhenSetTo() {
        PurchasePreferences.putHasPurchasedPro(app, true);
        // Writes to the same default shared preferences that PreferencesExtensions reads, with the
        // keys the app checks for hidden numbers.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("mute_phone_hidden", true).putBoolean("vibrate_not_mute", true).commit();

        ring(null);

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Ending hidden calls is off by default
        assertEquals(0, RecordingTelecomManager.ended);
        stopRinging();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void anEarlierCallDoesNotRestoreItsRingerWhenALaterCallStops() {
        // The first call mutes and then restores normal. The user then picks vibrate, and a second
        // call that is not muted must leave vibrate in place when it stops.
        PurchasePreferences.putHasPurchasedPro(app, true);
        ring("23456789");
        stopRinging();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

        // An unknown number, which is not muted
        ring("99887766");
        stopRinging();

        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void freeUsersCallIsNeitherMutedNorEnded() {
        // Pro is never set here, so getHasPurchasedPro returns its default false.
        ring("40506070");

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(0, RecordingTelecomManager.ended);
    }
}
