/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not rebuilt here: the banner view.
 * There is no ad network, so each load is reported as failed to the listener, after the call
 * returns, on the main thread.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {

    private MaxAdViewAdListener listener;

    /**
     * Reads nothing from attrs, while the SDK's view takes its ad unit id from the layout
     * attributes.
     */
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                // This view is given no ad unit id.
                listener.onAdLoadFailed(null, new MaxError());
            }
        });
    }

    /** Nothing is shown, so there is nothing to refresh. */
    public void startAutoRefresh() {
    }
}
