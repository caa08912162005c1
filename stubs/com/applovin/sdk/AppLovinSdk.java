package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin ad SDK (an ad service): no network; once initialised, every request
 * receives an ad.
 */
public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();
    private static boolean initialized;

    public static void initializeSdk(Context context) {
        initialized = true;
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    public AdService getAdService() {
        return new AdService();
    }

    public static class AdService {
        public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
            if (initialized) {
                listener.adReceived(new AppLovinAd());
            } else {
                listener.failedToReceiveAd(-1);
            }
        }
    }
}
