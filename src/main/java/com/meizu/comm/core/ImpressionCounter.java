/*
 * Keeps a per-key daily counter in LocalStore as a JSON CacheEntry holding the count and the local
 * midnight of the day it belongs to. load reads the entry, writing a fresh zero entry when none is
 * stored or it fails to parse; resetIfNewDay and incrementCount each load, adjust and write the
 * entry back.
 */
package com.meizu.comm.core;

import android.text.TextUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionCounter {

    /**
     * Returns null only for an empty key; any other key yields a stored or newly created entry.
     */
    public static CacheEntry load(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        String json = LocalStore.getString(key);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                return new CacheEntry(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return createDefault(key);
    }

    private static CacheEntry createDefault(String key) {
        CacheEntry entry = new CacheEntry();
        entry.setKey(key);
        entry.setCount(0);
        entry.setDate(todayMillis());
        LocalStore.putString(key, entry.toJson().toString());
        return entry;
    }

    public static void resetIfNewDay(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        CacheEntry entry = load(key);
        if (entry != null) {
            long storeTime = entry.getDate();
            long today = todayMillis();
            // Dates are stored as midnights, so any later day compares greater; an earlier or
            // equal stored day is left untouched.
            if (today > storeTime) {
                entry.setCount(0);
                entry.setDate(today);
                LocalStore.putString(key, entry.toJson().toString());
            }
        }
    }

    public static void incrementCount(String key) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        CacheEntry entry = load(key);
        if (entry != null) {
            long today = todayMillis();
            long storedDate = entry.getDate();
            // A stored date other than today, past or future, restarts the count at 1 instead of
            // adding to it.
            if (today == storedDate) {
                entry.setCount(entry.getCount() + 1);
            } else {
                entry.setDate(today);
                entry.setCount(1);
            }
            LocalStore.putString(key, entry.toJson().toString());
        } else {
            createDefault(key);
        }
    }

    /**
     * Midnight of the current day in the default time zone: at 15:30 it returns the millisecond
     * value of 00:00 that same day.
     */
    private static long todayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

}
