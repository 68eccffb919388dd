package com.meizu.comm.core;

/**
 * Events of an interstitial adapter. onAdFailed with code 1002 means the show failed.
 */
public interface PlatformAdCallback {

    void onCacheReady(String blockId);

    void onAdClick(String blockId);

    void onAdShow(String blockId, String token);

    void onAdFailed(String blockId, int code, String message);

    void onAdClose(String blockId);
}
