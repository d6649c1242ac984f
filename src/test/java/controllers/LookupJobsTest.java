/*
 * End-to-end Robolectric tests that drive MainActivity, the sync menu, incoming calls and the
 * scheduled sync against the server that LookupServerRule runs. They then check the shown box,
 * notifications, the log and row counts in the app's database. Helpers start the activity, trigger
 * a sync, run a search and count rows, and each action is followed by idle() before anything is
 * asserted. server.serve changes the answers mid-test, so order matters: a sync fills the tables
 * from the data served first, and later lookups see NEWER_DATA.
 */
package controllers;

import static controllers.LookupServerRule.assertBox;
import static controllers.LookupServerRule.idle;
import static controllers.LookupServerRule.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import data.Preferences;
import data.PurchasePreferences;

import no.bjarte.telefonterror.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import services.LogService;

import view.MainActivity;

/**
 * Search, sync, incoming calls, the sync alarm and private mode against the lookup server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {

    @Rule
    public LookupServerRule server = new LookupServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume before idle() runs.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private void syncFromMenu(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_sync);
        idle();
    }

    private void search(MainActivity activity, String number) {
        ((TextView) activity.findViewById(R.id.search_text)).setText(number);
        activity.findViewById(R.id.search_button).performClick();
        idle();
    }

    private int rows(String table) {
        // Opens the app's database file read-only, so the counts show what the sync wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(Preferences.dbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        db.close();
        return count;
    }

    @Test
    public void manualSearchFindsListedAndApiNumbersAndReportsUnknown() throws Exception {
        // Granted so that MainActivity may read the call log when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // Newest first: an outgoing call, then a missed one
        final MatrixCursor calls = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE});
        // Type 2 is an outgoing call and 3 a missed call in CallLog.Calls. The test expects the
        // missed "+4722334455" to prefill the search as "22334455", skipping the newer outgoing
        // call.
        calls.addRow(new Object[]{"99887766", "2"});
        calls.addRow(new Object[]{"+4722334455", "3"});
        // The fake cursor forwards column lookup, iteration, string reads and close to the
        // MatrixCursor rows above.
        shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
            @Override public int getColumnIndex(String column) { return calls.getColumnIndex(column); }
            @Override public boolean moveToNext() { return calls.moveToNext(); }
            @Override public String getString(int column) { return calls.getString(column); }
            @Override public void close() { calls.close(); }
        });
        MainActivity activity = start().get();
        TextView searchText = (TextView) activity.findViewById(R.id.search_text);
        assertEquals("22334455", searchText.getText().toString());
        syncFromMenu(activity);
        // From now on the API knows only 91234567, so 22334455 can come only from the synced list
        server.serve(LookupServerRule.NEWER_DATA);

        // Searches the prefilled text as it stands, without typing.
        activity.findViewById(R.id.search_button).performClick();
        idle();
        // The API no longer knows this number, so the company can only come from the table the
        // sync filled.
        assertBox("+22334455 (Norge)", "Firma: Salg og Service AS");

        // Spaces and the +47 prefix are removed, so "+47 91 23 45 67" is shown as "+91234567
        // (Norge)".
        search(activity, "+47 91 23 45 67");
        assertBox("+91234567 (Norge)", "Firma: Nytt Salg AS");

        // An unknown number is shown as digits without spaces and without a country.
        search(activity, "99 88 77 66");
        assertBox("99887766", "Ukjent nummer, sannsynligvis ikke en telefonselger");
    }

    @Test
    public void manualSyncFillsTablesAndSearchScreenShowsLastSyncTime() throws Exception {
        ActivityController<MainActivity> controller = start();
        TextView lastSync = (TextView) controller.get().findViewById(R.id.last_sync_text);
        // Hidden while no sync has run yet.
        assertEquals(View.GONE, lastSync.getVisibility());

        syncFromMenu(controller.get());

        // The box has an empty title after a manual sync.
        assertBox("", "Landskodene er synkronisert");
        // The 5 and 4 rows are the counts of the data the rule serves first.
        assertEquals(5, rows(Preferences.tableNamePhoneNumbers()));
        assertEquals(4, rows(Preferences.tableNameCountryCodes()));
        // Pausing and resuming makes the search screen show the last sync time it now has.
        controller.pause().resume();
        lastSync = (TextView) controller.get().findViewById(R.id.last_sync_text);
        assertEquals(View.VISIBLE, lastSync.getVisibility());
        assertTrue(lastSync.getText().toString().startsWith("Sist synkronisert: "));
    }

    @Test
    public void ringingCallPostsNotificationShowsBoxAndLogs() throws Exception {
        ring("+4722334455");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title has the form "+number: company (country)", for the number without its +47
        // prefix.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("+22334455: Salg og Service AS (Norge)", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertBox("+22334455 (Norge)", "Firma: Salg og Service AS");
        // The log line has the number and company but no country.
        assertTrue(LogService.getLog(app).endsWith(": +22334455: Salg og Service AS\n"));
    }

    @Test
    public void eachNotificationStillOpensTheAppAfterAnotherWasTapped() throws Exception {
        // Two rings post two notifications with different ids, both built with request code 0 and
        // FLAG_UPDATE_CURRENT.
        ring("+4722334455");
        ring("99887766");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // Each content intent is sent in turn, and each must still start MainActivity.
            notification.contentIntent.send();
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void proSyncAlarmRunsBothSyncs() throws Exception {
        PurchasePreferences.putHasPurchasedPro(app, true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives the app a connected Wi-Fi network before the alarm fires.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ScheduleSyncC.scheduleSync(app);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The repeat interval must be at least 27 hours and under 31 hours, which is 97,200,000 to
        // 111,599,999 ms.
        assertTrue(alarm.getIntervalMs() >= 27 * 3600000L && alarm.getIntervalMs() < 31 * 3600000L);
        // Sending the alarm's PendingIntent starts the sync as AlarmManager would.
        alarm.operation.send();
        idle();

        assertEquals(5, rows(Preferences.tableNamePhoneNumbers()));
        assertEquals(4, rows(Preferences.tableNameCountryCodes()));
        // A completed sync stores a positive last sync time.
        assertTrue(Preferences.getLastSyncTime(app) > 0);
    }

    @Test
    public void privateModeMakesNoWebLookup() throws Exception {
        MainActivity activity = start().get();
        syncFromMenu(activity);
        server.serve(LookupServerRule.NEWER_DATA);
        // Private mode is turned on after the sync. 91234567 then exists only on the server, so a
        // reply of unknown shows that no web lookup was made.
        Preferences.putPrivateMode(app, true);

        search(activity, "91234567");

        assertBox("91234567", "Ukjent nummer, sannsynligvis ikke en telefonselger");
    }
}
