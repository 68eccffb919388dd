/*
 * Tracks replies from a set of suppliers under one key: reset sets how many are expected and
 * clears earlier results, and putResult counts each reply and stores its message by platform id.
 * Equality and hashing use key alone.
 */
package com.meizu.comm.core;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

class ValueHolder<T> {
    private final ConcurrentHashMap<String, String> values;
    String key;
    T value;
    private volatile int expectedCount;
    private volatile int receivedCount;
    private volatile int pendingCount;
    Runnable pendingTask;

    ValueHolder(String key, T value) {
        this.key = key;
        this.value = value;
        values = new ConcurrentHashMap<>();
    }

    void setValue(T value) {
        this.value = value;
    }

    /**
     * Synchronized with putResult's counter update.
     */
    synchronized void reset(int supplierNumber) {
        this.expectedCount = supplierNumber;
        this.receivedCount = 0;
        values.clear();
    }

    synchronized void increasePendingCount() {
        ++pendingCount;
    }

    /**
     * The counter and the map are updated separately. A repeated platform id counts again but
     * overwrites its map entry, so the count can exceed the map size.
     */
    void putResult(String platformId, String message) {
        synchronized (this) {
            ++receivedCount;
        }
        values.put(platformId, message);
    }

    /**
     * Exact match only: after reset(3), three putResult calls make it true and a fourth makes it
     * false again.
     */
    boolean isComplete() {
        return receivedCount == expectedCount;
    }

    String dumpValues() {
        // Messages in ConcurrentHashMap iteration order, not arrival order.
        return values.values().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ValueHolder<?> that = (ValueHolder<?>) o;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key);
    }
}
