/*
 * Runs the help button, the log screen, the Pro purchase, the settings pages and the analytics
 * logging as a user would, through MainActivity and the settings activities under Robolectric.
 * Each test checks what results: the started intents, the dialogs, the clipboard and the stored
 * preferences. start builds MainActivity without a launcher intent and idles the main looper. page
 * opens one settings page in a given PreferenceActivity and returns its fragment, so edits to its
 * preferences land where the Preferences getters read them.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import data.Preferences;
import data.PurchasePreferences;

import java.util.ArrayList;
import java.util.List;

import no.bjarte.telefonterror.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import services.LogService;

/**
 * Help, log, purchase, settings and analytics, as their user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs everything posted to the main looper; fragment changes, dialogs and menu refreshes take
     * effect only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void helpOpensTheFacebookAppOrElseThePage() {
        MainActivity activity = start();
        activity.findViewById(R.id.help_button).performClick();
        // getNextStartedActivity takes the intent out of the queue, so the second click's intent
        // is read on its own.
        assertEquals("https://www.facebook.com/phonelookup", shadowOf(activity).getNextStartedActivity().getData().toString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        activity.findViewById(R.id.help_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().startsWith("fb://profile/"));
    }

    @Test
    public void logListsNewestFirstAndProCopiesAndDeletesIt() {
        // Both entries are logged before start so the log screen reads them when it is built; the
        // later one must appear first.
        LogService.log(app, "22334455: Salg og Service AS");
        LogService.log(app, "Skjult nummer");
        MainActivity activity = start();
        // What MainActivity does when billing reports Pro
        PurchasePreferences.putHasPurchasedPro(app, true);
        activity.getDrawer().updateUi();
        // Index 1 reaches the log screen here, while the free drawer has Logg at 2, so the Pro
        // drawer's positions differ.
        activity.getDrawer().selectItem(1);
        idle();

        String log = text((TextView) activity.findViewById(R.id.log_text));
        // (?s) lets .* run across newlines; each entry is a prefix, a colon and its text, newest
        // first, and the log ends in a newline.
        assertTrue(log, log.matches("(?s).*: Skjult nummer\n.*: 22334455: Salg og Service AS\n"));

        // The menu is rebuilt for Pro before the copy item can be found.
        activity.invalidateOptionsMenu();
        idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_copy));
        shadowOf(activity).clickMenuItem(R.id.menu_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The first delete is cancelled with the negative button and leaves the log as it was; the
        // second is confirmed.
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(log, LogService.getLog(app));
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // A cleared log is the empty string, and the screen then shows its empty-log text.
        assertEquals("", LogService.getLog(app));
        assertEquals("Loggen er tom", text((TextView) activity.findViewById(R.id.log_text)));
    }

    @Test
    public void buyingProEndsInTheErrorDialog() {
        MainActivity activity = start();
        // Index 0 is Kjøp Pro in the free drawer.
        activity.getDrawer().selectItem(0);
        idle();

        activity.findViewById(R.id.purchase_pro_button).performClick();
        idle();

        TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Noe gikk galt. Kjøpet ble ikke gjennomført.", text(message));
        assertFalse(PurchasePreferences.getHasPurchasedPro(app));
    }

    /**
     * The page is picked by the "settings" argument given to view.fragments.PreferencesFragment;
     * the cast relies on that page being the activity's first fragment.
     */
    private PreferenceFragment page(Class<? extends PreferenceActivity> settings, String name) {
        Bundle arguments = new Bundle();
        arguments.putString("settings", name);
        Intent intent = new Intent(app, settings)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "view.fragments.PreferencesFragment")
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, arguments);
        PreferenceActivity activity = Robolectric.buildActivity(settings, intent).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsMenuOpensFreeHeadersWhosePagesEditThePreferencesTheCodeReads() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsFreeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        Robolectric.buildActivity(SettingsFreeActivity.class).setup().get().onBuildHeaders(headers);
        // The free settings have five headers, and the third is the blocking page marked Pro,
        // whose block_phone stays disabled, while private_mode can still be set from the free
        // search page.
        assertEquals(5, headers.size());
        assertEquals("Blokkering (Pro)", headers.get(2).getTitle(app.getResources()).toString());
        assertFalse(page(SettingsFreeActivity.class, "block").findPreference("block_phone").isEnabled());
        ((CheckBoxPreference) page(SettingsFreeActivity.class, "search").findPreference("private_mode")).setChecked(true);
        assertTrue(Preferences.getPrivateMode(app));

        // Once Pro is bought, the pages are opened in SettingsActivity, and each preference set
        // below is read back through its getter at the end.
        PurchasePreferences.putHasPurchasedPro(app, true);
        PreferenceFragment search = page(SettingsActivity.class, "search");
        ((CheckBoxPreference) search.findPreference("not_search_contacts")).setChecked(false);
        ((CheckBoxPreference) search.findPreference("only_display_hits")).setChecked(false);
        PreferenceFragment infobox = page(SettingsActivity.class, "infobox");
        ((ListPreference) infobox.findPreference("infobox_placement")).setValue("t");
        ((ListPreference) infobox.findPreference("infobox_display_time")).setValue("10");
        PreferenceFragment block = page(SettingsActivity.class, "block");
        // Under SettingsActivity the page title has no "(Pro)".
        assertEquals("Blokkering", block.getActivity().getTitle().toString());
        ((CheckBoxPreference) block.findPreference("block_phone")).setChecked(false);
        ((CheckBoxPreference) block.findPreference("block_phone_hidden")).setChecked(true);
        PreferenceFragment mute = page(SettingsActivity.class, "mute");
        ((CheckBoxPreference) mute.findPreference("mute_phone")).setChecked(false);
        ((CheckBoxPreference) mute.findPreference("mute_phone_hidden")).setChecked(true);
        ((CheckBoxPreference) mute.findPreference("vibrate_not_mute")).setChecked(true);
        ((CheckBoxPreference) page(SettingsActivity.class, "sync").findPreference("only_sync_wifi")).setChecked(false);

        assertFalse(Preferences.getNotSearchContacts(app));
        assertFalse(Preferences.getOnlyDisplayHits(app));
        // The placement value "t" is read back as top gravity filling the width, and the display
        // time "10" as the integer 10.
        assertEquals(android.view.Gravity.TOP | android.view.Gravity.FILL_HORIZONTAL, Preferences.getInfoboxPlacement(app));
        assertEquals(10, Preferences.getInfoboxDisplayTime(app));
        assertFalse(Preferences.getBlockPhone(app));
        assertTrue(Preferences.getBlockPhoneHidden(app));
        assertFalse(Preferences.getMutePhone(app));
        assertTrue(Preferences.getMutePhoneHidden(app));
        assertTrue(Preferences.getVibrateNotMute(app));
        assertFalse(Preferences.getOnlySyncWifi(app));
    }

    @Test
    public void analyticsHitsAreLoggedButNoneInPrivateMode() {
        // With private mode on, a start logs no Analytics hits; once it is off, a new start logs
        // screen views named MainActivity and SearchFragment.
        Preferences.putPrivateMode(app, true);
        start();
        assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());

        Preferences.putPrivateMode(app, false);
        start();
        // The log was empty after the first start, so every hit found here comes from the second.
        String hits = ShadowLog.getLogsForTag("Analytics").toString();
        assertTrue(hits, hits.contains("screenName=MainActivity") && hits.contains("screenName=SearchFragment"));
    }
}
