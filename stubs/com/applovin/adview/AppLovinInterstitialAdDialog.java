package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

/**
 * Stand-in for the AppLovin ad SDK's interstitial: a plain dialog that tells adDisplayed when it
 * shows an ad and adHidden when it is dismissed (closed, or back pressed on it).
 */
public class AppLovinInterstitialAdDialog extends Dialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd ad;

    AppLovinInterstitialAdDialog(Context context) {
        super(context);
        setTitle("AppLovin ad");
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                displayListener.adHidden(ad);
            }
        });
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * Empty here, so load callbacks never come; the real SDK reports load results.
     */
    public void setAdLoadListener(AppLovinAdLoadListener listener) {
    }

    /**
     * Empty here; the real SDK reports video playback start and end.
     */
    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
    }

    public void showAndRender(AppLovinAd ad) {
        this.ad = ad;
        show();
        displayListener.adDisplayed(ad);
    }
}
