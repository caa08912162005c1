package com.applovin.sdk;

/** Stand-in for the AppLovin ad SDK's ad sizes. */
public class AppLovinAdSize {
    /**
     * Only INTERSTITIAL here; the real class has more sizes.
     */
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
