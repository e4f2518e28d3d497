/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not rebuilt here: a loaded ad.
 * No ad ever loads in this stand-in, so none is made.
 */
package com.applovin.mediation;

/**
 * Declares none of the getters that the SDK's MaxAd interface has.
 */
public interface MaxAd {
}
