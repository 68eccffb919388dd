package com.iwolong.ads.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.iwolong.ads.network.WLData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * Stand-in for the outside ad-config library's holder of the placements: first from the app's
 * assets/wl_config.json, later from the server's answer.
 */
public class WLInitialization {

    private static final WLInitialization INSTANCE = new WLInitialization();

    private WLData wlData;

    public static WLInitialization instance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            Reader reader = new InputStreamReader(context.getAssets().open("wl_config.json"), "UTF-8");
            try {
                wlData = new Gson().fromJson(reader, WLData.class);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("assets/wl_config.json can't be read", e);
        }
    }

    public List<WLIniBean> getSplashIni() {
        return wlData.getSplash();
    }

    public void setWLData(WLData wlData) {
        this.wlData = wlData;
    }
}
