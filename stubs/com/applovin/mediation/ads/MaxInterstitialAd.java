/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not rebuilt here: the full-screen ad.
 * There is no ad network, so each load is reported as failed to the listener, after the call
 * returns, on the main thread, and no ad is ever ready.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {

    private final String adUnitId;
    private MaxAdViewAdListener listener;

    /**
     * The activity is ignored here, while the SDK's interstitial shows its ad over it.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    /**
     * Takes the banner listener type, while the SDK's interstitial takes a MaxAdListener.
     */
    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new MaxError());
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    /** Never reached: MainActivity shows an ad only when isReady(). */
    public void showAd() {
    }
}
