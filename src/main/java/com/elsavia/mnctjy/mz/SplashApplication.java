package com.elsavia.mnctjy.mz;

import android.app.Application;

import com.iwolong.ads.utils.WLInitialization;
import com.iwolong.ads.utils.WLTools;
import com.meizu.comm.core.SdkGlobal;

/**
 * Starts the ad SDK and the local placement list before the launcher screen asks for an ad.
 */
public class SplashApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SdkGlobal.init(this, WLTools.getAppId(this));
        WLInitialization.instance().init(this);
    }
}
