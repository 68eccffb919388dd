/*
 * Callbacks an app implements for a splash ad, including countdown ticks in milliseconds and a
 * close reason.
 */
package com.meizu.ads.splash;

public interface SplashAdListener {

    void onAdLoaded();

    void onAdShow();

    void onAdClicked();

    void onTick(long ms);

    void onAdClosed(int reason);

    void onAdError(int code, String message);
}
