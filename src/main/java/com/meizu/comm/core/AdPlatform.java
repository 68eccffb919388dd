/*
 * Contract for a splash ad network adapter. It is initialised with its PlatformAdInfo entry, given
 * the skip view and container, asked to load a splash with its app, position and slot ids, and
 * then shown inside a container.
 */
package com.meizu.comm.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A splash ad network adapter, created by PlatformFactory.
 */
public interface AdPlatform {

    PlatformAdInfo getAdInfo();

    boolean isSupported();

    boolean isReady();

    void init(PlatformAdInfo adInfo);

    void setSkipView(View skipView);

    void setContainer(ViewGroup container);

    /**
     * The load result arrives through the SplashCallback, not as a return value.
     */
    void loadSplash(Activity activity, String appId, String posId, String slotId, String placementId,
                    SplashCallback callback);

    void showInContainer(ViewGroup container, String slotId, String placementId);
}
