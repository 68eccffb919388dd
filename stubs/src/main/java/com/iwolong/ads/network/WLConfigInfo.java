package com.iwolong.ads.network;

/**
 * Stand-in for the outside ad-config library's answer: {"code": 0, "data": {...}}.
 */
public class WLConfigInfo {

    private int code;
    private WLData data;

    public int getCode() {
        return code;
    }

    public WLData getWlData() {
        return data;
    }
}
