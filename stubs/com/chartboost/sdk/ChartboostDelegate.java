package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** Stand-in for the Chartboost ad SDK's delegate: the interstitial callbacks. */
public interface ChartboostDelegate {
    boolean shouldRequestInterstitial(String location);

    boolean shouldDisplayInterstitial(String location);

    void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);

    void didDismissInterstitial(String location);

    void didCloseInterstitial(String location);

    void didClickInterstitial(String location);

    void didCacheInterstitial(String location);

    void didFailToRecordClick(String location, CBError.CBClickError error);

    void didDisplayInterstitial(String location);
}
