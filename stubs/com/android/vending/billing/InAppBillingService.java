package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's billing service, a local binder. It keeps the owned items, starting
 * with none. Its purchase screen answers unpaid (the user cancelled) unless a test's own call has
 * set the next purchase paid with purchase data and a signature that the test made.
 */
public class InAppBillingService extends Binder implements IInAppBillingService {
    private final Context context;
    /** SKU to its purchase data and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private String[] nextPurchase;
    private int buyIntents;

    public InAppBillingService(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    public void setNextPurchasePaid(String purchaseData, String signature) {
        nextPurchase = new String[] {purchaseData, signature};
    }

    /** The result code that the purchase screen handed out in this buy intent answers with. */
    public static int resultCode(Intent answer) {
        return answer.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        Intent answer = new Intent().putExtra("RESPONSE_CODE", 1);
        if (nextPurchase != null) {
            answer.putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", nextPurchase[0])
                    .putExtra("INAPP_DATA_SIGNATURE", nextPurchase[1]);
            // Owned as soon as the buy intent is made, before any answer; Google Play owns an item
            // only after a completed purchase.
            owned.put(sku, nextPurchase);
            nextPurchase = null;
        }
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, ++buyIntents, answer, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            data.add(item.getValue()[0]);
            signatures.add(item.getValue()[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> item : owned.entrySet()) {
            try {
                if (new JSONObject(item.getValue()[0]).optString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(item.getKey());
                    return 0;
                }
            } catch (JSONException e) {
                // purchase data that is no JSON has no token
            }
        }
        return 8;
    }
}
