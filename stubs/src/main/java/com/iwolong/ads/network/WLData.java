package com.iwolong.ads.network;

import com.iwolong.ads.utils.WLIniBean;

import java.util.List;

/**
 * Stand-in for the outside ad-config library's placement data: {"splash": [{"sdkPosition"}]}.
 */
public class WLData {

    private List<WLIniBean> splash;

    public List<WLIniBean> getSplash() {
        return splash;
    }
}
