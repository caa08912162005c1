package com.chartboost.sdk.Model;

/** Stand-in for the Chartboost ad SDK's errors. */
public class CBError {
    /**
     * One value here; the real enums have many.
     */
    public enum CBImpressionError { NO_AD_FOUND }

    public enum CBClickError { }
}
