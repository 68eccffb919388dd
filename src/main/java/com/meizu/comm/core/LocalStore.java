/*
 * Static wrapper around one private SharedPreferences file. init must run before any get or put,
 * because until then preferences is null and those calls throw NullPointerException.
 */
package com.meizu.comm.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, one SharedPreferences file.
 */
public class LocalStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("lyl_ads_store", Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is absent.
     */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // new value can be read back immediately.
        preferences.edit().putString(key, value).apply();
    }
}
