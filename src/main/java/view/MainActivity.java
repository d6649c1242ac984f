/*
 * Hosts the navigation drawer and the app-wide options menu, loads settings and schedules syncing
 * on creation, and works out whether Pro has been purchased. The Pro check runs through the in-app
 * billing helper: setup comes first, then an asynchronous inventory query. The query's listener
 * sets hasPurchasedPro, saves it with PurchasePreferences for LogFragment to read, and refreshes
 * the drawer. The flag decides which settings screen opens, and a successful purchase started from
 * PurchaseFragment repeats the check. Activity results are offered to the billing helper first,
 * and the helper is disposed when the activity is destroyed.
 */
package view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import controllers.ScheduleSyncC;
import controllers.SettingsLoader;

import data.PurchasePreferences;

import iab.IabHelper;
import iab.IabResult;
import iab.Inventory;
import iab.Purchase;

import no.bjarte.telefonterror.android.R;

import services.SyncCountryCodesService;
import services.SyncPhoneNumbersService;
import services.TrackerService;

import view.ui.Alert;
import view.ui.Drawer;

public class MainActivity extends AppCompatActivity {

	private Context context;
	/**
	 * Kept for the billing callbacks, where this refers to the anonymous listener rather than the
	 * activity.
	 */
	private MainActivity activity;
	private Drawer drawer;
	/**
	 * Starts as true and is overwritten only when an inventory query completes, so until then the
	 * activity acts as if Pro were purchased.
	 */
	private boolean hasPurchasedPro = true;

	public static final int REQUEST_CODE_READ_CALL_LOG = 10;
	public static final int REQUEST_CODE_CALL_PHONE = 20;

	/**
	 * Null until checkPro creates it, after a setup failure and after onDestroy; every use checks
	 * for null first.
	 */
	IabHelper iabHelper;

	final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			// A matching package name counts as Pro without looking at the query result. Otherwise
			// Pro requires a successful query that holds an "unlock_pro" purchase, and a failed
			// query or a disposed helper counts as not purchased.
			if (getPackageName().equals("com.example.telefonterror.android"))
				hasPurchasedPro = true;
			else if ((iabHelper != null) && (result.isSuccess())) {
				Purchase purchase = inv.getPurchase("unlock_pro");
				hasPurchasedPro = purchase != null;
			} else
				hasPurchasedPro = false;
			// Persisting the flag lets LogFragment read it without access to this activity.
			PurchasePreferences.putHasPurchasedPro(context, hasPurchasedPro);

			// The drawer is refreshed after every query result, whether Pro was found or not.
			drawer.updateUi();
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = getApplicationContext();
		activity = this;
		// The drawer must exist before checkPro runs, because both the inventory listener and the
		// setup failure path call drawer.updateUi.
		drawer = new Drawer(this);
		drawer.loadDrawer(savedInstanceState);
		drawer.setOnItemClickListener(new DrawerItemClickListener());

		SettingsLoader settings = new SettingsLoader(this);
		settings.loadSettings();

		ScheduleSyncC.scheduleSync(this);
		checkPro();
	}

	public boolean getHasPurchasedPro() {
		return hasPurchasedPro;
	}

	public Drawer getDrawer() {
		return drawer;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer's open or closed state once the
		// restored state is in place.
		drawer.getDrawerToggle().syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawer.getDrawerToggle().onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Order values 9980 and 9990 put settings and then sync after items with lower orders, and
		// both stay in the overflow menu.
		MenuItem settings = menu.add(Menu.NONE, R.id.menu_settings, 9980, R.string.menu_settings);
		settings.setIcon(R.mipmap.ic_action_settings);
		MenuItemCompat.setShowAsAction(settings, MenuItemCompat.SHOW_AS_ACTION_NEVER);

		MenuItem sync = menu.add(Menu.NONE, R.id.menu_sync, 9990, R.string.menu_sync);
		sync.setIcon(R.mipmap.ic_action_download);
		MenuItemCompat.setShowAsAction(sync, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		// The drawer toggle gets the first chance at each item, so a tap on the home icon opens or
		// closes the drawer instead of reaching the switch.
		if (!drawer.getDrawerToggle().onOptionsItemSelected(item)) {

			switch (item.getItemId()) {
				case R.id.menu_settings:
					Intent appSettings;
					// Pro users get the full settings headers and everyone else gets the free set.
					if (hasPurchasedPro)
						appSettings = new Intent(this, SettingsActivity.class);
					else
						appSettings = new Intent(this, SettingsFreeActivity.class);
					startActivity(appSettings);
					break;

				case R.id.menu_sync:
					onMenuSyncClicked();
					break;

				default:
					consumed = super.onOptionsItemSelected(item);
			}
		}
		return consumed;
	}

	private void onMenuSyncClicked() {
		// Two separate sync tasks, one for phone numbers and one for country codes, are started
		// one after the other.
		SyncPhoneNumbersService phoneNumbersService = new SyncPhoneNumbersService(this, true);
		phoneNumbersService.execute();

		SyncCountryCodesService countryCodesService = new SyncCountryCodesService(this, true);
		countryCodesService.execute();
	}

	/**
	 * Check if user has purchased Pro. The user may have restarted the app/device, so his purchased license stored by Google is checked.
	 */
	final void checkPro() {
		// The helper is built and set up only once; later calls go straight to a new inventory
		// query.
		if (iabHelper == null) {
			try {
				iabHelper = new IabHelper(this, PurchasePreferences.base64EncodedPublicKey(context));
				iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						// The null check skips the query if the helper was cleared before setup
						// finished.
						if ((iabHelper != null) && (result.isSuccess())) {
							iabHelper.queryInventoryAsync(inventoryListener);
						}
					}
				});
			} catch (Exception e) {
				// After any failure while creating or setting up, no helper exists, so purchase
				// attempts show the error alert; the drawer is refreshed with the flag unchanged.
				iabHelper = null;
				drawer.updateUi();
			}
		} else
			iabHelper.queryInventoryAsync(inventoryListener);
	}

	public void onPurchaseProButtonClicked() {
		// On success, checkPro queries the inventory again so the stored flag is updated, and a
		// thank-you alert is shown; a failed purchase or a missing helper shows the error alert.
		if (iabHelper != null)
			iabHelper.launchPurchaseFlow(this, "unlock_pro", 19843384, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if (result.isSuccess()) {
						checkPro();
						new Alert(activity, Alert.AlertType.THANKYOU);
					} else
						new Alert(activity, Alert.AlertType.ERROR);
				}
			}, "");
		else
			new Alert(activity, Alert.AlertType.ERROR);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			drawer.selectItem(position);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the billing helper first, and only those it does not handle reach the base
		// class.
		if (iabHelper != null)
			if (!iabHelper.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		TrackerService.trackView(this, getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposing and clearing the helper makes later callbacks skip their work through the null
		// checks.
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}
}
