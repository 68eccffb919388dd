/*
 * Parses the server's ad config JSON into an ordered list of BlockConfig objects and looks blocks
 * up by id.
 */
package com.meizu.comm.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad config from the server: {"blocks": [block, ...]}.
 */
public class AdConfig {

    private final List<BlockConfig> blockConfigs = new ArrayList<>();

    /**
     * Throws JSONException only when the text is not a JSON object. A missing "blocks" array or
     * entries that are not objects are skipped, which leaves an empty config that isValid rejects.
     */
    public AdConfig(String json) throws JSONException {
        JSONArray blocks = new JSONObject(json).optJSONArray("blocks");
        if (blocks != null) {
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.optJSONObject(i);
                if (block != null) {
                    blockConfigs.add(new BlockConfig(block));
                }
            }
        }
    }

    public boolean isValid() {
        return !blockConfigs.isEmpty();
    }

    /**
     * Linear search that returns the first block with a matching id, or null when none matches.
     */
    public BlockConfig getBlockConfig(String blockId) {
        for (BlockConfig block : blockConfigs) {
            if (block.getBlockId().equals(blockId)) {
                return block;
            }
        }
        return null;
    }

    public List<BlockConfig> getBlockConfigs() {
        return blockConfigs;
    }
}
