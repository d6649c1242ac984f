/*
 * Wraps the store's in-app billing service for one app context. startSetup must come first: it
 * binds the service, and once it is connected it stores the binder interface in service.
 * queryPurchases and launchPurchaseFlow need that field and answer BILLING_UNAVAILABLE without it.
 * queryInventoryAsync pages through owned items off the main thread and keeps only those whose
 * signature verifies. launchPurchaseFlow stores a request code and listener, and the host activity
 * must pass its activity results to handleActivityResult, which reports the outcome once. dispose
 * unbinds the service and silences pending setup and inventory callbacks.
 */
package iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API version 3): binds it, checks that billing is
 * supported, lists the items the user owns and runs the purchase flow. A purchase counts only when
 * its signature verifies with the app's public key.
 */
public class IabHelper {

	/**
	 * Sent as the API version in every service call. The service's answers are read by the key
	 * names of this version.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	// Response codes of the billing service
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also used by the helper itself when binding fails or no service is connected, so callers see
	 * one code for "no billing".
	 */
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Errors found by this helper
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The helper's own codes are negative so they never clash with the service's codes 0 to 8, and
	 * getResponseDesc can name both.
	 */
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * The application context, so that binding and unbinding do not depend on the lifetime of the
	 * activity that built the helper.
	 */
	private final Context context;
	private final String publicKey;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect or dispose; both calling
	 * paths check it first.
	 */
	private IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Set once by dispose and never reset, so a disposed helper can't be restarted.
	 */
	private boolean disposed = false;
	/**
	 * Together with purchaseListener, this identifies the one purchase flow whose result
	 * handleActivityResult will accept.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	/**
	 * Binds the billing service and reports whether it supports in-app items.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Kept in a field so that dispose can unbind the same connection.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The connection can arrive after dispose; it is then ignored, and the listener is
				// not called.
				if (disposed)
					return;
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// The service's code is passed on unchanged, for example 0 when in-app items
					// are supported or 3 when they are not.
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener is only called from here or from the failed-bind branch. A bind
				// that succeeds but never connects gives no callback.
				listener.onIabSetupFinished(new IabResult(response, null));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when nothing answers the store's bind action, and the listener
		// then gets code 3 at once.
		if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null));
	}

	/**
	 * Lists the owned items in the background and reports them on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Each call uses a new task and a fresh Inventory. That inventory goes to the listener
		// even on an error result, possibly partly filled.
		new AsyncTask<Void, Void, IabResult>() {
			private final Inventory inventory = new Inventory();

			@Override
			protected IabResult doInBackground(Void... params) {
				// The binder calls block, so they run on the task's background thread.
				return queryPurchases(inventory);
			}

			@Override
			protected void onPostExecute(IabResult result) {
				// A helper disposed while the query ran reports nothing.
				if (!disposed)
					listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	private IabResult queryPurchases(Inventory inventory) {
		// Reached when setup has not connected yet or the helper was disposed.
		if (service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		try {
			String continuationToken = null;
			// The service answers in pages. Each page may carry a continuation token for the next
			// one, and a null token ends the loop. With two pages the loop makes two calls, the
			// second passing the first page's token.
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt("RESPONSE_CODE");
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory");

				ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are paired by index, so unequal sizes reject the
				// query. Items added from earlier pages stay in the inventory.
				if (purchases == null || signatures == null || purchases.size() != signatures.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory");

				// An item whose signature does not verify is left out of the inventory.
				for (int i = 0; i < purchases.size(); i++) {
					// The Purchase constructor parses productId; a JSONException from it ends the
					// whole query with BAD_RESPONSE.
					if (verifyPurchase(purchases.get(i), signatures.get(i)))
						inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (JSONException e) {
			// Any other failure, including a remote call error or a missing bundle, is reported as
			// a remote exception.
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase");
		} catch (Exception e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed");
	}

	/**
	 * Asks the store for the purchase screen of the item; its answer comes back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Without a connected service the listener is answered at once, and no request code or
		// listener is stored.
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up"), null);
			return;
		}
		try {
			// extraData is handed to the service with the purchase request.
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after the service accepted the request, just before the purchase screen
			// is started.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The store's answer arrives in the activity's onActivityResult under requestCode, and
			// the activity must forward it here.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Cleared so that a later result with the same request code is not taken for this
			// failed flow.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		}
	}

	/**
	 * Returns false when the result is not the answer to the running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving when no flow is running, are left to the
		// caller.
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so the outcome is reported once even if the listener
		// starts a new flow.
		purchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, so the outcome then depends on resultCode and the
		// data extras.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Only RESULT_OK with service code 0 can yield a Purchase. RESULT_OK with, say, code 7
		// goes to the next branch and is reported as 7.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data missing"), null);
			} else if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, null), null);
			} else {
				try {
					// The Purchase is built before the listener is called; if productId is
					// missing, the listener gets BAD_RESPONSE instead.
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), new Purchase(purchaseData, signature));
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase"), null);
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled purchase screen is reported with the helper's own cancel code, not the
			// service's code 1.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, null), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, null), null);
		}
		return true;
	}

	public void dispose() {
		disposed = true;
		if (serviceConnection != null) {
			try {
				// unbindService throws IllegalArgumentException when the connection is not bound,
				// for example after bindService returned false.
				context.unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
				// Not bound any more
			}
		}
		// Cleared after unbinding so that later calls see no service and a late result finds no
		// listener.
		service = null;
		serviceConnection = null;
		purchaseListener = null;
	}

	/**
	 * The purchase data must be signed with SHA1withRSA by the key whose public half the app
	 * holds. A key that can't be read verifies nothing.
	 */
	private boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded on every call. Bad base64, an unreadable key or a malformed
			// signature all end in the catch and count as unverified.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so the data must not
			// be reparsed or reformatted before this check.
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each text starts with the code itself; a code that is not listed falls to default, so 42
	 * gives "42:Unknown".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
			case 0: return "0:OK";
			case 1: return "1:User Canceled";
			case 2: return "2:Service Unavailable";
			case 3: return "3:Billing Unavailable";
			case 4: return "4:Item Unavailable";
			case 5: return "5:Developer Error";
			case 6: return "6:Error";
			case 7: return "7:Item Already Owned";
			case 8: return "8:Item Not Owned";
			case IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception";
			case IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
			case IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
			case IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
			case IABHELPER_USER_CANCELLED: return code + ":User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
			default: return code + ":Unknown";
		}
	}
}
