/*
 * Stand-in for the store's in-app billing service (API version 3), which can't be had here.
 * It answers as for a user who has bought nothing and can't buy here: billing is supported,
 * no item is owned, and a purchase is refused as billing unavailable.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public interface IInAppBillingService {

	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	class Stub {
		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;

		public static IInAppBillingService asInterface(IBinder binder) {
			return new IInAppBillingService() {
				@Override
				public int isBillingSupported(int apiVersion, String packageName, String type) {
					return RESULT_OK;
				}

				@Override
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle owned = new Bundle();
					owned.putInt("RESPONSE_CODE", RESULT_OK);
					owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
					owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
					owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
					return owned;
				}

				@Override
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					Bundle refused = new Bundle();
					refused.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
					return refused;
				}
			};
		}
	}
}
