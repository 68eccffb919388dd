/*
 * Mutable record of a count and its date for one key, converted to and from the JSON object that
 * ImpressionStore writes to LocalStore.
 */
package com.meizu.comm.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A daily count as ImpressionCounter stores it: {"key", "count", "date"}.
 */
public class CacheEntry {

    private String key;
    private int count;
    private long date;

    public CacheEntry() {
    }

    /**
     * Absent fields take the opt defaults: "" for key and 0 for count and date.
     */
    public CacheEntry(JSONObject json) {
        key = json.optString("key");
        count = json.optInt("count");
        date = json.optLong("date");
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("count", count);
            json.put("date", date);
        } catch (JSONException e) {
            // The names are fixed and no value is a double, so the checked exception is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
