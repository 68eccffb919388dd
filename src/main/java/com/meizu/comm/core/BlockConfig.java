/*
 * Parses one block of the ad config into its id and two ordered lists of PlatformAdInfo entries,
 * the prior list and the general list. Each entry records which list it came from.
 */
package com.meizu.comm.core;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One block (placement): {"blockId", "prior": [...], "general": [...]}.
 */
public class BlockConfig {

    private final String blockId;
    private final List<PlatformAdInfo> priorList;
    private final List<PlatformAdInfo> generalList;

    /**
     * Missing fields do not throw: a missing blockId becomes "" and a missing list becomes empty.
     */
    public BlockConfig(JSONObject json) {
        blockId = json.optString("blockId");
        priorList = parseList(json.optJSONArray("prior"), true);
        generalList = parseList(json.optJSONArray("general"), false);
    }

    /**
     * Keeps the JSON order and skips items that are not objects. The prior flag is stored in each
     * entry so that callers such as BlockConfigParser can still tell the lists apart after merging
     * them.
     */
    private static List<PlatformAdInfo> parseList(JSONArray array, boolean prior) {
        List<PlatformAdInfo> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new PlatformAdInfo(item, prior));
                }
            }
        }
        return list;
    }

    public String getBlockId() {
        return blockId;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list change the config.
     */
    public List<PlatformAdInfo> getPriorList() {
        return priorList;
    }

    public List<PlatformAdInfo> getGeneralList() {
        return generalList;
    }
}
