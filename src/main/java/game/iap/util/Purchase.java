package game.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data (JSON) that Google Play signed.
 */
public class Purchase {
	final JSONObject mJson;

	public Purchase(String purchaseData) throws JSONException {
		mJson = new JSONObject(purchaseData);
	}
	/**
	 * optString gives an empty string, not null, when the field is missing.
	 */
	public String getSku() { return mJson.optString("productId"); }
	public String getToken() { return mJson.optString("purchaseToken"); }
}
