/*
 * Returns the device's ANDROID_ID through a shared instance, with null replaced by the empty
 * string.
 */
package com.meizu.comm.core;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The ANDROID_ID, "" when the system has none.
     */
    public String getDeviceId(Context context) {
        // Read from the system on every call; the value is not cached.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
