package controllers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import lookupserver.LookupServer;

import no.bjarte.telefonterror.android.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the lookup server stand-in for a test, points the app at it, and runs the app's
 * AsyncTasks at once so a test only has to idle the main looper. Boxes still showing are waited
 * for at the end, so none shows into the next test.
 */
public class LookupServerRule extends ExternalResource {

    public static final Path STUB_DATA = Paths.get("stubs/lookupserver/lookup-data.tsv");
    public static final Path NEWER_DATA = Paths.get("src/test/resources/lookupserver/newer.tsv");

    private LookupServer server;

    @Override
    protected void before() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Boxes of incoming calls show for 1 s instead of 60
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("infobox_display_time", "1").commit();
        serve(STUB_DATA);
    }

    @Override
    protected void after() {
        try {
            awaitBoxes();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        server.stop();
        System.clearProperty("lookup.server");
    }

    /** Replaces the server by one that serves another data file. */
    public void serve(Path data) throws Exception {
        if (server != null)
            server.stop();
        server = new LookupServer(data, 0);
        System.setProperty("lookup.server", server.address());
    }

    /** The phone starts ringing: the call state and the broadcast; a null number is hidden. */
    public static void ring(String number) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(number == null ? ringing : ringing.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the boxes of search results, each shown from a thread of its own, to be done. */
    public static void awaitBoxes() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith("controllers.SearchResultController$"))
                thread.join();
    }

    public static void assertBox(String title, String text) throws InterruptedException {
        awaitBoxes();
        assertTrue("box " + title + " / " + text, ShadowToast.showedCustomToast(title, R.id.title) && ShadowToast.showedCustomToast(text, R.id.text));
    }
}
