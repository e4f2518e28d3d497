/*
 * Stand-in for the AppLovin MAX ad SDK, an ad service that is not rebuilt here: the error that a
 * failed load reports.
 */
package com.applovin.mediation;

/**
 * Carries no code or message, unlike the SDK's MaxError.
 */
public class MaxError {
}
