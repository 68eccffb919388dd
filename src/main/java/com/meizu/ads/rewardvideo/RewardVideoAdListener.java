/*
 * Callbacks for a reward video ad; unlike the interstitial listener, onAdClosed also carries
 * whether the ad was rewarded.
 */
package com.meizu.ads.rewardvideo;

public interface RewardVideoAdListener {

    void onAdLoaded();

    void onNoAd(int code, String message);

    void onAdError(int code, String message);

    void onAdShow();

    void onAdClicked();

    void onAdClosed(boolean rewarded);
}
