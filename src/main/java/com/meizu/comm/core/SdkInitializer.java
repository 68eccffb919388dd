package com.meizu.comm.core;

import android.content.Context;

public class SdkInitializer {

    /**
     * Builds both factories, which drop the adapters that are not available, and logs what is left.
     */
    public static void init(Context context) {
        String suppliers = PlatformFactory.getInstance().getSupplierNames();
        UnifiedNativeAdFactory.getInstance();
        Logger.info("SDK version " + SdkInfo.getVersion() + " in " + context.getPackageName()
                + ", suppliers: " + suppliers);
    }
}
