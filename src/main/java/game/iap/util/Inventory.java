package game.iap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases whose signatures verify, by SKU.
 */
public class Inventory {
	/**
	 * Keyed by SKU; a SKU not owned or not verified gives null.
	 */
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
