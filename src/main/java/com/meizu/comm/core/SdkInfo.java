/*
 * Supplies the fixed SDK version string and reads the ad server's base URL from the app manifest.
 */
package com.meizu.comm.core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SdkInfo {

    private static final String VERSION = "1.4.0";

    public static String getVersion() {
        return VERSION;
    }

    /**
     * The ad server's base URL, ending in "/": meta-data AD_SERVER_URL of the app's manifest.
     */
    public static String getServerUrl() throws PackageManager.NameNotFoundException {
        // Reads the manifest on every call through SdkGlobal.appContext, which must already be
        // set, and returns null when the app has no meta-data.
        ApplicationInfo info = SdkGlobal.appContext.getPackageManager()
                .getApplicationInfo(SdkGlobal.appContext.getPackageName(), PackageManager.GET_META_DATA);
        Bundle metaData = info.metaData;
        return metaData == null ? null : metaData.getString("AD_SERVER_URL");
    }
}
