/*
 * Holds process-wide SDK state: the application context, the app id and a session token derived
 * from the device id and the session start time.
 */
package com.meizu.comm.core;

import android.content.Context;

public class SdkGlobal {

    public static Context appContext;
    public static String appId;
    public static String sessionToken = "";
    public static long sessionStartTime;

    public static void init(Context context, String appId) {
        SdkGlobal.appId = appId;
        // LocalStore and the token both need appContext, so it is set before either is used.
        appContext = context.getApplicationContext();
        LocalStore.init(appContext);
        SdkInitializer.init(context);
        refreshSession();
    }

    static void refreshSession() {
        // The start time is recorded first because the token hashes it.
        recordStartTime();
        generateToken();
    }

    private static void generateToken() {
        sessionToken = HashUtils.hash(DeviceInfo.getInstance().getDeviceId(appContext) + sessionStartTime);
    }

    private static void recordStartTime() {
        sessionStartTime = System.currentTimeMillis();
    }

    public static void clearSession() {
        sessionStartTime = 0;
        sessionToken = "";
    }
}
