/*
 * Wraps the billing service's binder interface for one app. startSetup binds it and stores the
 * interface in mService, which every later call needs. launchPurchaseFlow, queryInventoryAsync and
 * consumeAsync each claim one shared async flag through flagStartAsync, which throws while setup
 * has not connected or another operation holds the flag. A purchase keeps the flag from launch
 * until handleActivityResult takes the screen's answer. Inventory and consume run on a new thread
 * and post their listener to the main looper after releasing the flag. Purchase data, from the buy
 * answer or the owned list, goes through verifiedPurchase and is dropped unless its signature
 * checks out against the key.
 */
package game.iap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3) for the app's in-app items: binds
 * the service, runs the purchase flow, lists owned purchases and consumes them. Only purchases
 * whose signatures verify against the app's public key are reported. One asynchronous operation
 * runs at a time.
 */
public class IabHelper {
	static final String TAG = "IabHelper";
	/**
	 * Passed as the API version argument of every service call: buy, list and consume.
	 */
	static final int API_VERSION = 3;
	/**
	 * The item type for both buy and list calls, so the helper only deals with in-app items.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	// Google Play's response codes that the helper reads
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * startSetup also uses this code for its own failures (no local interface, bind refused), so a
	 * listener sees 3 whether Play answered it or the device could not bind.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * The five helper codes must stay consecutive from -1001 downward and in the order of the
	 * helper descriptions in getResponseDesc, which indexes them by -1001 minus the code.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * The application context from the constructor; binding and every package-name lookup go
	 * through it rather than through the caller's context.
	 */
	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected hands over a local interface, and null again after a
	 * disconnect; flagStartAsync refuses every async operation while it is null.
	 */
	IInAppBillingService mService;
	/**
	 * Volatile because the worker threads of queryInventoryAsync and consumeAsync clear it, while
	 * callers on other threads test it in flagStartAsync.
	 */
	volatile boolean mAsyncInProgress = false;
	/**
	 * Only used in the message of the exception that flagStartAsync throws; it is empty while
	 * idle.
	 */
	String mAsyncOperation = "";
	/**
	 * A non-null mPurchaseListener marks a purchase that is waiting for its answer under
	 * mRequestCode; handleActivityResult clears it, so each answer is delivered once.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	/** Binds Google Play's billing service; the listener hears whether billing can be used. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection serviceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// queryLocalInterface returns the interface only when this process's binder
				// carries it under DESCRIPTOR; otherwise mService stays null and setup reports
				// code 3.
				mService = service == null ? null
						: (IInAppBillingService) service.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"No billing service handed over."));
				} else {
					logDebug("Billing service connected.");
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later async calls then throw in flagStartAsync until a new connection arrives;
				// no listener is told.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Names the package, so the bind intent is explicit about which app's service answers it.
		serviceIntent.setPackage("com.android.vending");
		// A false return means there is no matching service and onServiceConnected will not run,
		// so the failure is reported here at once.
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** The purchase data of the owned in-app items whose signatures verify. */
	public JSONArray getAllPurchases() throws RemoteException {
		JSONArray purchases = new JSONArray();
		// Calls the service directly on the caller's thread, outside the async flag;
		// queryPurchases has already dropped the entries that fail verification.
		for (Purchase purchase : queryPurchases()) {
			purchases.put(purchase.mJson);
		}
		return purchases;
	}

	/**
	 * Starts Google Play's purchase screen for the item under requestCode; its answer comes back
	 * through handleActivityResult. A refusal goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Throws IllegalStateException before any service call when setup has not connected or
		// another operation is running.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// Any non-zero code, such as 7 for an item that is already owned, skips the launch and
			// reaches the listener below with that code.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Set before the screen starts, so handleActivityResult can match its answer.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The async flag stays set; only handleActivityResult releases it after a
				// successful launch.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Released before the listener runs, so the listener may start another operation at once.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/** Takes the purchase screen's answer; false for a request code that this helper did not start. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checking the listener as well makes a repeated or late answer under the same code return
		// false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared, and the flag released, before the listener runs, so the listener can start a
		// new purchase.
		mPurchaseListener = null;
		flagEndAsync();

		Purchase purchase = null;
		IabResult result;
		// A missing intent becomes -1002; a missing RESPONSE_CODE extra counts as 0 (OK).
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		// Cancellation takes precedence over the response code: RESULT_CANCELED gives -1005 even
		// when the intent says OK.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// A failing resultCode with response 0 is reported as -1002; otherwise Play's own code
			// is passed on, so RESULT_OK with RESPONSE_CODE 7 gives 7, and a null intent with
			// RESULT_OK gives -1002.
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Problem purchasing item.");
		} else {
			// verifiedPurchase returns null both for a bad signature and for signed data that is
			// not JSON, and both become -1003.
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase == null
					? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
					: new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		}
		logDebug("Purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Lists the owned, verified purchases off the main thread and reports them on it. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		// Created on the calling thread but bound to the main looper, so the listener runs on the
		// main thread whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					for (Purchase purchase : queryPurchases()) {
						// Keyed by SKU, so a later purchase of the same SKU replaces an earlier
						// one.
						inventory.mPurchases.put(purchase.getSku(), purchase);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				// Released on the worker thread before posting, so a new operation can start by
				// the time the listener runs.
				flagEndAsync();
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	/** Consumes a purchase by its token off the main thread, so the item can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Read before the flag is taken; purchase data without purchaseToken sends an empty
		// string, which optString returns.
		final String token = purchase.getToken();
		flagStartAsync("consume");
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
					// The service's code goes to the listener unchanged; only 0 counts as success.
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku()
							: "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				flagEndAsync();
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/** Describes Google Play's response codes and the helper's own. */
	public static String getResponseDesc(int code) {
		// Play descriptions are indexed directly by codes 0 to 8, so 7 gives "7:Item already
		// owned".
		String[] play = ("OK/User canceled/Service unavailable/Billing unavailable/Item unavailable/"
				+ "Developer error/Error/Item already owned/Item not owned").split("/");
		// Helper descriptions run from -1001 downward: -1003 maps to index -1001 - (-1003) = 2,
		// "Purchase signature verification failed".
		String[] helper = ("Remote exception during operation/Bad response received/"
				+ "Purchase signature verification failed/Send intent failed/User cancelled").split("/");
		if (code >= 0 && code < play.length) return code + ":" + play[code];
		// Accepts -1001 down to -1005, that is, codes greater than -1001 - 5 = -1006; any other
		// code outside 0..8 is Unknown.
		if (code <= IABHELPER_REMOTE_EXCEPTION && code > IABHELPER_REMOTE_EXCEPTION - helper.length)
			return code + ":" + helper[IABHELPER_REMOTE_EXCEPTION - code];
		return code + ":Unknown";
	}

	void flagStartAsync(String operation) {
		// Both checks run before the flag is set, so a refused call changes no state.
		if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
		if (mAsyncInProgress) throw new IllegalStateException("Can't start async operation ("
				+ operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Public, so code outside the helper can release the flag too; it does not clear a pending
	 * purchase listener.
	 */
	public void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	List<Purchase> queryPurchases() throws RemoteException {
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		// The two lists are paired by index, and the loop takes its count from the data list.
		List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (int i = 0; i < data.size(); i++) {
			// Entries that fail verification are only logged and then dropped, so the result can
			// be shorter than the owned list.
			Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
			if (purchase != null) purchases.add(purchase);
		}
		return purchases;
	}

	/** The purchase when its data is signed by the app's key; else null. */
	Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded from its Base64 X.509 form on every call, so a key that does not
			// decode makes every purchase fail here.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes uses the platform default charset, which must give the same bytes that were
			// signed.
			sig.update(purchaseData.getBytes());
			// A valid signature over data that is not JSON makes the Purchase constructor throw
			// JSONException, which is caught below.
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) return new Purchase(purchaseData);
		} catch (JSONException e) {
			Log.e(TAG, "Signed purchase data is no JSON: " + purchaseData);
		} catch (Exception e) {
			// a key or signature that does not decode verifies nothing
			Log.e(TAG, "Signature verification failed: " + e);
		}
		// Reached both for a wrong signature and for every caught failure.
		return null;
	}
}
