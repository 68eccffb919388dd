package com.meizu.comm.core;

import android.app.Activity;

/**
 * An interstitial ad network adapter. Cache states: 0 none, 1 loading, 2 cached.
 */
public interface PlatformConfig {

    PlatformAdInfo getAdInfo();

    boolean isPrior();

    int getCacheState(String blockId);

    void loadAd(Activity activity, String appId, String platformKey, String placementId, String blockId,
                PlatformAdCallback callback);

    void showAd(Activity activity, String platformKey, String blockId);
}
