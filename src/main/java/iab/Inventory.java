package iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU, as the billing service listed them.
 */
public class Inventory {

	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	/**
	 * Returns null when the item is not owned.
	 */
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
