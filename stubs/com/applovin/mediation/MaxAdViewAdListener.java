/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not rebuilt here: the callbacks of a
 * banner or an interstitial. The stand-in only ever calls onAdLoadFailed.
 */
package com.applovin.mediation;

/**
 * Declares every callback itself, while the SDK's MaxAdViewAdListener gets most of them from
 * MaxAdListener.
 */
public interface MaxAdViewAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);

    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
