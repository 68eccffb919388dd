package com.meizu.comm.core;

/**
 * Stand-in for a native ad network's SDK, which this project does not rebuild: ready once the SDK
 * is initialised, it keeps the entry it was initialised with.
 */
public class StandInNativePlatform implements NativeAdPlatform {

    private PlatformAdInfo adInfo;

    public PlatformAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isReady() {
        return SdkGlobal.appContext != null;
    }

    @Override
    public void init(PlatformAdInfo adInfo) {
        this.adInfo = adInfo;
    }
}
