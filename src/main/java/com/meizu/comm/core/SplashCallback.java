package com.meizu.comm.core;

/**
 * Events of one splash ad, from a platform to the dispatcher and from the dispatcher to SplashAd.
 */
public interface SplashCallback {

    void onCountdownTick(long millisUntilFinished);

    void onAdReady(String placementId);

    void onPreloadFinished(String placementId);

    void onAdPresent(String placementId);

    void onAdDismissed(String placementId);

    void onAdClosed(String placementId, int status);

    void onAdFailure(String placementId, int errorCode, String message);
}
