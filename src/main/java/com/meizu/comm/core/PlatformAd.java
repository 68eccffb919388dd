package com.meizu.comm.core;

import android.app.Activity;

/**
 * A reward video ad network adapter. States: 0 none, 1 loading, 2 loaded.
 */
public interface PlatformAd {

    PlatformAdInfo getAdInfo();

    boolean isPriority();

    int getState();

    void load(Activity activity, String sourceId, String placementKey, String blockId, PlatformListener listener);

    void show(Activity activity, String placementKey, String blockId);
}
