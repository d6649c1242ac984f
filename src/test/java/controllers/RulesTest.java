/*
 * Drives the app's jobs under Robolectric against the local lookup server that LookupServerRule
 * starts for each test, then checks the results in the call log, the search database and the
 * stored preferences. Tests ring numbers, run syncs, fire the sync receiver or write the log
 * directly, then read back through LogService, SearchDbService or Preferences. The rule runs
 * AsyncTasks inline, so each job has finished once the main looper is idled, and the assertions
 * can follow straight after.
 */
package controllers;

import static controllers.LookupServerRule.assertBox;
import static controllers.LookupServerRule.idle;
import static controllers.LookupServerRule.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import data.Preferences;
import data.PurchasePreferences;

import models.Phone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import services.LogService;
import services.SearchDbService;
import services.SyncCountryCodesService;
import services.SyncPhoneNumbersService;

/**
 * The rules that the jobs rest on: the repeat window, skipping contacts, the swap of synced
 * tables, the Wi-Fi-only sync, the length of the log, and how numbers are cleaned and countries
 * attached.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A fresh server on a free port and a 1-second box time for each test; after each test the
     * rule waits for boxes still showing and stops the server.
     */
    @Rule
    public LookupServerRule server = new LookupServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts entries as lines; an empty log gives 0, because splitting an empty string yields one
     * empty element and would count 1.
     */
    private int logLines() {
        String log = LogService.getLog(app);
        return log.isEmpty() ? 0 : log.split("\n").length;
    }

    /**
     * Runs the number sync and then the country sync, both with the flag true, and idles once so
     * that what they post to the main thread is handled.
     */
    private void manualSync() {
        new SyncPhoneNumbersService(app, true).execute();
        new SyncCountryCodesService(app, true).execute();
        idle();
    }

    @Test
    public void aRepeatedBroadcastForTheSameNumberWithinTenSecondsIsIgnored() {
        ring("80012345");
        ring("80012345");
        assertEquals(1, logLines());

        // Another number in between makes the repeat count as new again: four rings give three
        // lines, and only the immediate repeat is skipped.
        ring("4420794600");
        ring("80012345");
        assertEquals(3, logLines());
    }

    @Test
    public void proSkipsNumbersInTheContacts() {
        PurchasePreferences.putHasPurchasedPro(app, true);
        // With Pro bought, a contact lookup for 99001122 returns a cursor whose moveToFirst is
        // true, which is enough to treat the number as a contact; 99001133 gets no cursor.
        Uri contact = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("99001122"));
        shadowOf(app.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public void close() { }
        });

        ring("99001122");
        assertEquals(0, logLines());
        ring("99001133");
        assertEquals(1, logLines());
    }

    @Test
    public void syncedTablesAreSwappedOnlyWhenTheNewListHasOverNinetyPercentOfTheRows() throws Exception {
        // The first sync fills the tables from the default data, where 22334455 is approved and so
        // answers "treff".
        manualSync();
        SearchDbService db = new SearchDbService();
        assertEquals("treff", db.getPhoneNumberInfo(app, "22334455").getMatch());

        // The newer list has 1 number and 1 country, fewer than 90 % of 5 and 4
        server.serve(LookupServerRule.NEWER_DATA);
        manualSync();

        // The refused swap is reported in a box with an empty title.
        assertBox("", "Synkroniseringen mislyktes");
        // Both answers still follow the first list, so none of the newer list's rows were swapped
        // in.
        assertEquals("treff", db.getPhoneNumberInfo(app, "22334455").getMatch());
        assertEquals("ikke_treff", db.getPhoneNumberInfo(app, "91234567").getMatch());
    }

    @Test
    public void automaticSyncWithoutWifiIsCancelledAndRescheduledSoon() {
        PurchasePreferences.putHasPurchasedPro(app, true);
        ScheduleSyncC.scheduleSync(app);

        // The receiver is fired with an empty intent, as the scheduled alarm would; the test
        // relies on there being no Wi-Fi.
        new SyncController().onReceive(app, new Intent());
        idle();

        // A last sync time of 0 shows that no sync ran, and the next one must be due within two
        // minutes of now.
        assertEquals(0, Preferences.getLastSyncTime(app));
        assertTrue(Preferences.getNextSyncTime(app) - System.currentTimeMillis() <= 2 * 60 * 1000);
    }

    @Test
    public void theLogKeepsTheNewest500Items() {
        for (int i = 1; i <= 501; i++)
            LogService.log(app, "item " + i);

        String[] lines = LogService.getLog(app).split("\n");
        assertEquals(500, lines.length);
        assertTrue(lines[0].endsWith(": item 501"));
        assertTrue(lines[499].endsWith(": item 2"));
    }

    @Test
    public void numbersAreCleanedAndCountriesAttached() {
        manualSync();
        SearchDbService db = new SearchDbService();

        Phone norwegian = db.getPhoneNumberInfo(app, "0047 22 33 44 55");
        assertEquals("+22334455", norwegian.getPhoneNumber());
        assertEquals("Norge", norwegian.getCountry().getName());
        Phone british = db.getPhoneNumberInfo(app, "+44 20 7946 00");
        assertEquals("+4420794600", british.getPhoneNumber());
        assertEquals("Storbritannia", british.getCountry().getName());
        Phone unconfirmed = db.getPhoneNumberInfo(app, "+4740506070");
        assertEquals("ubekreftet", unconfirmed.getMatch());
        Phone noCountry = db.getPhoneNumberInfo(app, "80012345");
        assertEquals("80012345", noCountry.getPhoneNumber());
        assertNull(noCountry.getCountry());
        // 4712345678 has ten digits starting with 47, so the 47 is cut to give 12345678, which
        // isn't listed and answers "ikke_treff".
        Phone unknown = db.getPhoneNumberInfo(app, "4712345678");
        assertEquals("12345678", unknown.getPhoneNumber());
        assertEquals("ikke_treff", unknown.getMatch());
    }
}
