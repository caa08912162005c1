package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Chartboost ad SDK (an ad service): no network, one ready ad per cached
 * location. Start, lifecycle and settings calls write one log line each under the tag Chartboost.
 */
public class Chartboost {
    private static final String TAG = "Chartboost";
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<>();
    private static String shown;

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        // Only logs here; the real SDK starts its session.
        Log.i(TAG, "startWithAppId " + appId);
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
        Log.i(TAG, "setDelegate");
    }

    public static void setImpressionsUseActivities(boolean impressionsUseActivities) {
        Log.i(TAG, "setImpressionsUseActivities " + impressionsUseActivities);
    }

    public static void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public static void cacheInterstitial(String location) {
        if (delegate.shouldRequestInterstitial(location)) {
            cached.add(location);
            // Called at once here; the real SDK caches over the network and calls back later.
            delegate.didCacheInterstitial(location);
        }
    }

    public static void showInterstitial(String location) {
        if (!cached.contains(location)) {
            delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
        } else if (delegate.shouldDisplayInterstitial(location)) {
            cached.remove(location);
            shown = location;
            delegate.didDisplayInterstitial(location);
        }
    }

    /** Closes a shown ad and returns true; returns false when none is shown. */
    public static boolean onBackPressed() {
        if (shown == null) {
            return false;
        }
        String location = shown;
        shown = null;
        delegate.didCloseInterstitial(location);
        delegate.didDismissInterstitial(location);
        return true;
    }
}
