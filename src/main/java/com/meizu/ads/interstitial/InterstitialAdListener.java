/*
 * Callbacks an app implements to follow an interstitial ad through loading, showing, clicking and
 * closing.
 */
package com.meizu.ads.interstitial;

public interface InterstitialAdListener {

    void onAdLoaded();

    void onNoAd(int code, String message);

    void onAdError(int code, String message);

    void onAdShow();

    void onAdClicked();

    void onAdClosed();
}
