/*
 * One platform entry read from a block of the config. Its identity is the joined name, app id and
 * position id, which AdConfigManager and BlockConfigParser use as map keys. The raw name also
 * yields a class key taken from the part before the first "_".
 */
package com.meizu.comm.core;

import org.json.JSONObject;

/**
 * One platform entry of a block: {"name", "appId", "posId", "slotId", "priority", "weight", "limit",
 * "version", "ecpm"}. prior tells whether it came from the block's prior list. The callers name the
 * same field in several ways, so several getters return one field.
 */
public class PlatformAdInfo {

    private final String name;
    private final String appId;
    private final String posId;
    private final String slotId;
    private final int priority;
    private final int weight;
    private final int limit;
    private final int version;
    private final double ecpm;
    private final boolean prior;

    /**
     * Missing strings become "" and missing ints 0. version defaults to 1 and ecpm to 0.0 when
     * absent or not numeric.
     */
    public PlatformAdInfo(JSONObject json, boolean prior) {
        name = json.optString("name");
        appId = json.optString("appId");
        posId = json.optString("posId");
        slotId = json.optString("slotId");
        priority = json.optInt("priority");
        weight = json.optInt("weight");
        limit = json.optInt("limit");
        version = json.optInt("version", 1);
        ecpm = json.optDouble("ecpm", 0);
        this.prior = prior;
    }

    public String getSupplierName() {
        return name;
    }

    public String getPlatformName() {
        return name;
    }

    /**
     * getAppId and getSourceId both return appId.
     */
    public String getAppId() {
        return appId;
    }

    public String getSourceId() {
        return appId;
    }

    /**
     * posId is returned by getPosId, getPlatformKey and getPlacementKey alike.
     */
    public String getPosId() {
        return posId;
    }

    public String getPlatformKey() {
        return posId;
    }

    public String getPlacementKey() {
        return posId;
    }

    /**
     * slotId is returned by getSlotId, getPlacementId and getAdKey alike.
     */
    public String getSlotId() {
        return slotId;
    }

    public String getPlacementId() {
        return slotId;
    }

    public String getAdKey() {
        return slotId;
    }

    public int getPriority() {
        return priority;
    }

    public int getRank() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Both limit getters return the configured limit, which is 0 when the config omits it.
     */
    public int getShowLimit() {
        return limit;
    }

    public int getImpressionLimit() {
        return limit;
    }

    public int getVersion() {
        return version;
    }

    public double getEcpm() {
        return ecpm;
    }

    public double getPrice() {
        return ecpm;
    }

    /**
     * True for entries from the block's prior list, as BlockConfig passed it in.
     */
    public boolean isPrior() {
        return prior;
    }

    public boolean isPriority() {
        return prior;
    }

    /**
     * Parsed again on every call; e.g. a name of " X_y" gives "X".
     */
    public String getClassKey() {
        return new ClassKeyParser(name).getKey();
    }

    /**
     * name_appId_posId: the platform's id in every block map and impression key.
     */
    public String getPlatformId() {
        // E.g. "N", "1", "p" gives "N_1_p", and an entry missing all three gives "__". Entries
        // that differ only in slotId or prior share an id and therefore one cached adapter.
        return AdKeyBuilder.build(name, appId, posId);
    }

    public String getId() {
        return getPlatformId();
    }

    public String getSupplierId() {
        return getPlatformId();
    }

    @Override
    public String toString() {
        // Prints e.g. "N_1_p (prior)" for a prior entry.
        return getPlatformId() + (prior ? " (prior)" : "");
    }
}
