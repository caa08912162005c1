package game;

/**
 * Config holds the ad network toggles and Chartboost's
 * app ID and Signature.
 */

public class Config {

    //Toggle switch
    public static boolean EnableChartBoost = true;
    /**
     * With both toggles on, requests alternate between the two networks.
     */
    public static boolean EnableAppLovin = true;


    /**
     * ChartBoost Settings
     */
    public static final String CB_appId = "YOUR_CHARTBOOST_APP_ID";
    /**
     * Placeholder values that must be replaced with real Chartboost credentials before use.
     */
    public static final String CB_appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";


}
