package controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.file.Path;
import java.nio.file.Paths;

import lookupserver.LookupServer;

import no.bjarte.telefonterror.android.R;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the lookup server stand-in for a test, points the app at it, and runs the app's
 * AsyncTasks at once so a test only has to idle the main looper.
 */
public class LookupServerRule extends ExternalResource {

    public static final Path STUB_DATA = Paths.get("stubs/lookupserver/lookup-data.tsv");
    public static final Path NEWER_DATA = Paths.get("src/test/resources/lookupserver/newer.tsv");

    private LookupServer server;

    @Override
    protected void before() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        serve(STUB_DATA);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("telefonterror.server");
    }

    /** Replaces the server by one that serves another data file. */
    public void serve(Path data) throws Exception {
        if (server != null)
            server.stop();
        server = new LookupServer(data, 0);
        System.setProperty("telefonterror.server", server.address());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 3 s for the box (shown from a thread of its own) to show this title and text. */
    public static void assertBox(String title, String text) throws InterruptedException {
        String[] shown = {null, null};
        for (int i = 0; i < 30 && !(title.equals(shown[0]) && text.equals(shown[1])); i++) {
            Thread.sleep(100);
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                shown[0] = ((TextView) toast.getView().findViewById(R.id.title)).getText().toString();
                shown[1] = ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
            }
        }
        assertEquals(title + " / " + text, shown[0] + " / " + shown[1]);
    }
}
