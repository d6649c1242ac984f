/*
 * Launches MainActivity as the launcher would and checks the first screen and the drawer
 * navigation. start runs the activity through its full setup and then idles the main looper, so
 * posted work such as the dialog and the drawer state is done before any assertion; shown reads
 * whichever fragment sits in the content frame at that moment.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import data.Preferences;
import data.PurchasePreferences;

import no.bjarte.telefonterror.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import view.fragments.LogFragment;
import view.fragments.SearchFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void firstStartShowsSearchScreenOpenDrawerAndPrivateModeQuestion() {
        MainActivity activity = start();

        ListView list = (ListView) activity.findViewById(R.id.left_drawer);
        // In the free drawer the entries are Kjøp Pro, Søk and Logg, in that order, and these
        // positions are the ones a click uses.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Kjøp Pro", list.getAdapter().getItem(0));
        assertEquals("Søk", list.getAdapter().getItem(1));
        assertEquals("Logg", list.getAdapter().getItem(2));
        assertTrue(shown(activity) instanceof SearchFragment);
        assertEquals("Søk", activity.getSupportActionBar().getTitle().toString());

        // On a first start the drawer opens and a dialog shows, and the opened version is stored
        // as 40000.
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(40000, Preferences.getVersionNumberOpened(activity));
        // Defaults are loaded from the settings pages
        assertTrue(Preferences.getOnlySyncWifi(activity));
        // The billing stand-in owns nothing
        assertFalse(PurchasePreferences.getHasPurchasedPro(activity));
    }

    @Test
    public void pickingADrawerEntryShowsThatScreenAndTitle() {
        MainActivity activity = start();
        ListView list = (ListView) activity.findViewById(R.id.left_drawer);

        // Position 2 is Logg; the fragment change is applied only once the looper is idled.
        shadowOf(list).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shown(activity) instanceof LogFragment);
        assertEquals("Logg", activity.getTitle().toString());
    }
}
