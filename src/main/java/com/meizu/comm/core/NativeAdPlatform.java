package com.meizu.comm.core;

/**
 * A native ad network adapter, created by UnifiedNativeAdFactory.
 */
public interface NativeAdPlatform {

    boolean isSupported();

    boolean isReady();

    void init(PlatformAdInfo adInfo);
}
