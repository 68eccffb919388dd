/*
 * Immutable record of one adapter event: the block, the event type, the platform id, and for
 * failures a code and message.
 */
package com.meizu.comm.core;

/**
 * One adapter event for a block. Types: 11 cache ready, 12 load failed, 20 shown, 21 show failed,
 * 22 closed (rewarded), 23 closed, 30 clicked, 40 played.
 */
public class AdEvent {

    private final String blockId;
    private final int type;
    private final String platformId;
    private final int code;
    private final String message;

    /**
     * Events without an error get code 0 and a null message.
     */
    public AdEvent(String blockId, int type, String platformId) {
        this(blockId, type, platformId, 0, null);
    }

    public AdEvent(String blockId, int type, String platformId, int code, String message) {
        this.blockId = blockId;
        this.type = type;
        this.platformId = platformId;
        this.code = code;
        this.message = message;
    }

    /**
     * For events not tied to a block; blockId is null and appears as "null" in toString.
     */
    public AdEvent(int type, String platformId) {
        this(null, type, platformId);
    }

    public String getBlockId() {
        return blockId;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the same value as getType, so the type number also serves as the event id.
     */
    public int getEventId() {
        return type;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdEvent{" + blockId + ", " + type + ", " + platformId + ", " + code + ", " + message + "}";
    }
}
