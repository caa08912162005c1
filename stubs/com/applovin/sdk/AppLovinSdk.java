package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
        /** Answers later on the main thread, as a request over the network would. */
        public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (initialized) {
                        listener.adReceived(new AppLovinAd());
                    } else {
                        // Failing only before initialisation; the real SDK also fails on network
                        // errors or no fill.
                        listener.failedToReceiveAd(-1);
                    }
                }
            });
        }
    }
}
