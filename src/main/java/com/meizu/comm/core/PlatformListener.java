/*
 * Callbacks a reward video adapter raises; each carries the placement id except onAdPlayed, which
 * reports a state number.
 */
package com.meizu.comm.core;

/**
 * Events of a reward video adapter.
 */
public interface PlatformListener {

    void onAdError(String placementId, int code, String msg);

    void onAdLoaded(String placementId);

    void onAdShow(String placementId, String requestId);

    void onAdClicked(String placementId);

    void onAdClosed(String placementId, boolean reward);

    void onAdFailed(String placementId);

    void onAdPlayed(int state);
}
