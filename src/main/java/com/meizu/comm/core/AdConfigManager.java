package com.meizu.comm.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the interstitial and reward video adapters, one cached instance per platform id.
 */
public class AdConfigManager {

    private static final AdConfigManager INSTANCE = new AdConfigManager();

    private final Map<String, PlatformConfig> platformConfigs = new HashMap<>();
    private final Map<String, PlatformAd> platformAds = new HashMap<>();

    public static AdConfigManager getInstance() {
        return INSTANCE;
    }

    public String getPlatformList() {
        return PlatformFactory.getInstance().getSupplierNames();
    }

    /**
     * Null for a null entry or one without a supplier name.
     */
    public synchronized PlatformConfig findPlatformConfig(PlatformAdInfo info) {
        if (info == null || StringUtils.isEmpty(info.getSupplierName())) {
            return null;
        }
        PlatformConfig platform = platformConfigs.get(info.getPlatformId());
        if (platform == null) {
            platform = new StandInInterstitial(info);
            platformConfigs.put(info.getPlatformId(), platform);
        }
        return platform;
    }

    /**
     * Null for a null entry or one without a supplier name.
     */
    public synchronized PlatformAd findPlatformAd(PlatformAdInfo info) {
        if (info == null || StringUtils.isEmpty(info.getSupplierName())) {
            return null;
        }
        PlatformAd platform = platformAds.get(info.getPlatformId());
        if (platform == null) {
            platform = new StandInRewardVideo(info);
            platformAds.put(info.getPlatformId(), platform);
        }
        return platform;
    }
}
