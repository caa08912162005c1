/*
 * Routes the native game's interstitial ad requests to the AppLovin and Chartboost SDKs, with each
 * network switched on or off in Config. OnCreate must run first: it stores the activity, resets
 * the state flags and starts whichever SDKs are enabled. Each showAD call picks a network, and
 * when both are enabled it alternates between them through currentAdCB. An AppLovin ad is only
 * requested in showAD and is shown later by the load listener. The static flags tell GameView
 * whether an ad is on screen, and the listener callbacks report the start and end of an ad to
 * native code through GameLib.chartboostBegin and chartboostClose.
 */
package game;

import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ADBridge implements NativeCalls {
    private static final String TAG = "ADBridge";
    /**
     * Set by OnCreate; the AppLovin load listener uses it to post the dialog display onto the UI
     * thread, and the Chartboost lifecycle calls pass it to the SDK.
     */
    private static GameActivity gameActivity=null;

    /**
     * Set at the start of each ad request; cleared when an AppLovin ad is hidden or fails to load,
     * or when both networks are on and the AppLovin SDK is missing. The Chartboost delegate never
     * touches it.
     */
    public static boolean ADBridgeActive=false;
    /**
     * The Chartboost flag goes true once Chartboost is started in OnCreate and gates back-key
     * forwarding. The AppLovin flag is true only between adDisplayed and adHidden, and
     * GameView.Pause and Resume read it.
     */
    public static boolean ADBridgeActiveCB=false,ADBridgeActiveAL=false;
    
    /**
     * Created once in OnCreate and reused for every request; showAD attaches the listeners and
     * adReceived renders the ad into it.
     */
    private static AppLovinInterstitialAdDialog s_alAdDialog;
    private static AppLovinSdk s_alSdk;

    /**
     * Chooses the network when both are enabled and is flipped at the end of every showAD call,
     * whatever the config. It starts false, so the first request goes to AppLovin, the second to
     * Chartboost, and so on.
     */
    static boolean currentAdCB=false;

	/**
	 * Gives Chartboost the back key only if it was started in OnCreate; GameView then passes the
	 * key to native code in every case.
	 */
	public void Back() {
        if (ADBridgeActiveCB) {Chartboost.onBackPressed();}
        //no back in AppLovin
	}

	/**
	 * Left empty because purchases go to the IAP object that GameView passes alongside this one in
	 * GameLib.InitCall.
	 */
	@Override
	public void sendBuy(int index) {

	}

	@Override
	public void restorePurchase(int index) {

	}

	/**
	 * The index argument is not used; the network is picked from Config and currentAdCB.
	 */
	@Override
	public void showAD(int index) {

        if (Config.EnableAppLovin || Config.EnableChartBoost) {ADBridgeActive=true;}

        // AppLovin only: this just requests an ad, and the load listener shows it once it arrives.
        if(Config.EnableAppLovin && !Config.EnableChartBoost){

            if (s_alSdk != null)
            {

                s_alSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, s_alAdLoadListener);

                s_alAdDialog.setAdDisplayListener(s_alAdDisplayListener);
                s_alAdDialog.setAdLoadListener(s_alAdLoadListener);
                s_alAdDialog.setAdVideoPlaybackListener(s_alAdVideoPlaybackListener);

            }
            else
            {   Log.w(TAG, "Abort! cannot get shared AppLovinSdk!");
            }
        }

        // Chartboost only: shows from the "Default" location that onStart cached.
        if(!Config.EnableAppLovin && Config.EnableChartBoost){
            Chartboost.showInterstitial("Default");
        }

        if(Config.EnableAppLovin && Config.EnableChartBoost) {

            // Both enabled: currentAdCB picks the network for this request.
            if(currentAdCB) {
                Chartboost.showInterstitial("Default");
            }else{
                if (s_alSdk != null) {
                    s_alSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, s_alAdLoadListener);

                    s_alAdDialog.setAdDisplayListener(s_alAdDisplayListener);
                    s_alAdDialog.setAdLoadListener(s_alAdLoadListener);
                    s_alAdDialog.setAdVideoPlaybackListener(s_alAdVideoPlaybackListener);
                } else {
                    Log.e(TAG, "Abort! cannot get shared AppLovinSdk!");
                    // No AppLovin ad can arrive to clear the flag, so it is cleared here.
                    ADBridgeActive=false;
                }
            }

        }

    // alternate between the two networks on each request
    currentAdCB=!currentAdCB;

    }

	/**
	 * Sets the AppLovin flag while the ad is on screen. On hide it clears both flags and resumes
	 * the native game directly, because GameView.Resume skipped GameLib.Resume while the flag was
	 * true. It then sends the same end-of-ad signal that the Chartboost path uses.
	 */
	private static AppLovinAdDisplayListener s_alAdDisplayListener = new AppLovinAdDisplayListener()
    {
        @Override
        public void adDisplayed(AppLovinAd ad)
        {
            Log.e(TAG, "adDisplayed");
            ADBridgeActiveAL=true;

        }

        @Override
        public void adHidden(AppLovinAd ad)
        {
            Log.e(TAG, "adHidden");
            ADBridgeActive=false;
            ADBridgeActiveAL=false;
            GameLib.Resume();
            GameLib.chartboostClose();


        }
    };
    
    /**
     * Only logs; video playback does not change any state.
     */
    private static AppLovinAdVideoPlaybackListener s_alAdVideoPlaybackListener = new AppLovinAdVideoPlaybackListener()
    {
        @Override
        public void videoPlaybackBegan(AppLovinAd ad)
        {
            
            Log.e(TAG, "videoPlaybackBegan");
        }
        
        @Override
        public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched)
        {
            Log.e(TAG, "videoPlaybackEnded");
        }
    };
    
    /**
     * When an ad arrives, the listener tells native code that an ad is starting and then posts
     * showAndRender onto the UI thread through the stored activity. When loading fails, it clears
     * ADBridgeActive and sends the end-of-ad signal, so native code sees the same close as after a
     * shown ad.
     */
    private static AppLovinAdLoadListener s_alAdLoadListener = new AppLovinAdLoadListener()
    {
        @Override
        public void adReceived(final AppLovinAd ad)
        {
            Log.e(TAG, "adReceived");

                GameLib.chartboostBegin();
            
            gameActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    s_alAdDialog.showAndRender(ad);

                }
            });


        }
        
        @Override
        public void failedToReceiveAd(int errorCode)
        {
            Log.e(TAG, "failedToReceiveAd");
            ADBridgeActive=false;

            GameLib.chartboostClose();

        }
    };
    
    /**
     * Called by GameView.Start right after OnCreate. It caches "Default" so a later
     * showInterstitial for that location has an ad ready.
     */
    public void onStart() {
        if (Config.EnableChartBoost) {
            Chartboost.onStart(gameActivity);
            Chartboost.cacheInterstitial("Default");
        }
    }

    public void onStop() {
        if (Config.EnableChartBoost) {Chartboost.onStop(gameActivity);}
    }

    public void onDestroy()
    {
        if (Config.EnableChartBoost) {Chartboost.onDestroy(gameActivity);}
    }


    /**
     * Resets all flags before starting the SDKs. Because GameActivity.onStart calls this through
     * GameView.Start, it runs again each time the activity starts.
     */
    public void OnCreate(GameActivity ga) {
        gameActivity = ga;
        ADBridgeActive=false;
        ADBridgeActiveCB=false;ADBridgeActiveAL=false;

        if (Config.EnableChartBoost) {
           
            Chartboost.startWithAppId(ga, Config.CB_appId, Config.CB_appSignature);
            Chartboost.setDelegate(chartBoostDelegate);
            Chartboost.setImpressionsUseActivities(true);
            ADBridgeActiveCB=true;
        }

        if (Config.EnableAppLovin) {

        // The SDK is initialized, then its shared instance is fetched, and the dialog is built
        // from that instance.
        AppLovinSdk.initializeSdk(gameActivity);

        s_alSdk = AppLovinSdk.getInstance(gameActivity);


        s_alAdDialog = AppLovinInterstitialAd.create(s_alSdk,gameActivity);

        }



    }

    /**
     * Allows every request and display. It reports a shown ad as begin and a dismissed or closed
     * one as end to native code, and it re-caches on dismiss so the next request has an ad ready.
     */
    private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return true;
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {

        }

        @Override
        public void didDismissInterstitial(String location) {
            Chartboost.cacheInterstitial(location);

            Log.i(TAG, "INTERSTITIAL DISMISSED");
            GameLib.chartboostClose();

        }

        @Override
        public void didCloseInterstitial(String location) {
            GameLib.chartboostClose();

            Log.i(TAG, "INSTERSTITIAL CLOSED");
        }

        @Override
        public void didClickInterstitial(String location) {

        }

        @Override
        public void didCacheInterstitial(String location) {
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {

        }

        @Override
        public void didDisplayInterstitial(String location) {
            GameLib.chartboostBegin();

            Log.i(TAG, "INTERSTITIAL SHOWN");
        }
    };





}
