package data;

import android.content.Context;

/**
 * Whether the user has bought Pro, as last confirmed by the billing service, and the app's public
 * key for checking purchase signatures.
 */
public class PurchasePreferences extends PreferencesExtensions {

	private static final String has_purchased_pro = "has_purchased_pro";

	/**
	 * The app's licence key from the store console, base64 encoded. This is a placeholder: no real
	 * key is shipped, so no purchase signature verifies.
	 */
	private static final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	public static boolean getHasPurchasedPro(Context context) {
		return getBoolean(context, has_purchased_pro, false);
	}

	public static void putHasPurchasedPro(Context context, boolean value) {
		putBoolean(context, has_purchased_pro, value);
	}

	public static String base64EncodedPublicKey(Context context) {
		return publicKey;
	}
}
