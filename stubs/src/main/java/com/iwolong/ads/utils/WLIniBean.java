package com.iwolong.ads.utils;

/**
 * Stand-in for the outside ad-config library's placement entry.
 */
public class WLIniBean {

    private String sdkPosition;

    public String getSdkPosition() {
        return sdkPosition;
    }
}
