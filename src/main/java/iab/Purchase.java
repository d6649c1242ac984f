package iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it in its signed JSON data.
 */
public class Purchase {

	private final String sku;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku() {
		return sku;
	}
}
