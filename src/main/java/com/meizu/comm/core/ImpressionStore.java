/*
 * Reads and writes daily impression counts in LocalStore, keyed by an MD5 of the id with a marker
 * added for prior entries. Every read and write first calls ImpressionCounter.resetIfNewDay for
 * the key and then loads the entry through ImpressionCounter.
 */
package com.meizu.comm.core;

/**
 * Today's impressions of a supplier, counted apart for its prior and general entries.
 */
public class ImpressionStore {

    private static final ImpressionStore INSTANCE = new ImpressionStore();

    public static ImpressionStore getInstance() {
        return INSTANCE;
    }

    /**
     * Prior entries append "priority" before hashing, so the same id gets separate prior and
     * general keys; a null prior counts as general.
     */
    private static String key(String id, Boolean prior) {
        return HashUtils.hash(id + (Boolean.TRUE.equals(prior) ? "priority" : ""));
    }

    public int getCount(String id, Boolean prior) {
        String key = key(id, prior);
        ImpressionCounter.resetIfNewDay(key);
        return ImpressionCounter.load(key).getCount();
    }

    public void setCount(String id, Boolean prior, int count) {
        String key = key(id, prior);
        ImpressionCounter.resetIfNewDay(key);
        // Only the count changes; the loaded entry's key and date are written back as they are,
        // and the write goes through LocalStore's apply.
        CacheEntry entry = ImpressionCounter.load(key);
        entry.setCount(count);
        LocalStore.putString(key, entry.toJson().toString());
    }
}
