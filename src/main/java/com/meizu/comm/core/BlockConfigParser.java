package com.meizu.comm.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a config's blocks as the ad managers use them: the platform ids of each block, and the
 * adapter of every platform entry.
 */
public class BlockConfigParser {

    private final AdConfig adConfig;

    public BlockConfigParser(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    /**
     * Block id to the ids of its platforms, prior list first, in config order.
     */
    public Map<String, Set<String>> getBlockPlatforms() {
        Map<String, Set<String>> blockPlatforms = new LinkedHashMap<>();
        for (BlockConfig block : adConfig.getBlockConfigs()) {
            Set<String> ids = new LinkedHashSet<>();
            for (PlatformAdInfo info : allEntries(block)) {
                ids.add(info.getPlatformId());
            }
            blockPlatforms.put(block.getBlockId(), ids);
        }
        return blockPlatforms;
    }

    /**
     * The distinct interstitial adapters of all entries; entries without one are left out.
     */
    public List<PlatformConfig> getPlatformConfigs() {
        List<PlatformConfig> platforms = new ArrayList<>();
        for (BlockConfig block : adConfig.getBlockConfigs()) {
            for (PlatformAdInfo info : allEntries(block)) {
                PlatformConfig platform = AdConfigManager.getInstance().findPlatformConfig(info);
                if (platform != null && !platforms.contains(platform)) {
                    platforms.add(platform);
                }
            }
        }
        return platforms;
    }

    /**
     * The distinct reward video adapters of all entries; entries without one are left out.
     */
    public List<PlatformAd> getPlatforms() {
        List<PlatformAd> platforms = new ArrayList<>();
        for (BlockConfig block : adConfig.getBlockConfigs()) {
            for (PlatformAdInfo info : allEntries(block)) {
                PlatformAd platform = AdConfigManager.getInstance().findPlatformAd(info);
                if (platform != null && !platforms.contains(platform)) {
                    platforms.add(platform);
                }
            }
        }
        return platforms;
    }

    private static List<PlatformAdInfo> allEntries(BlockConfig block) {
        List<PlatformAdInfo> entries = new ArrayList<>(block.getPriorList());
        entries.addAll(block.getGeneralList());
        return entries;
    }
}
