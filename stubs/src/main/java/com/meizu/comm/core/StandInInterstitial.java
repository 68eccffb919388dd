package com.meizu.comm.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an interstitial ad network's SDK, which this project does not rebuild. A load
 * answers 200 ms later on the main thread: cached for its block, or a failure for an empty posId.
 * Showing a block's cached ad opens a dialog with a plain ad view; a click on it and the dialog's
 * dismissal are reported. Showing without a cached ad fails with 1002.
 */
public class StandInInterstitial implements PlatformConfig {

    private final PlatformAdInfo adInfo;
    private final Map<String, Integer> states = new ConcurrentHashMap<>();
    private PlatformAdCallback callback;

    public StandInInterstitial(PlatformAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public PlatformAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public boolean isPrior() {
        return adInfo.isPrior();
    }

    @Override
    public int getCacheState(String blockId) {
        Integer state = states.get(blockId);
        return state == null ? 0 : state;
    }

    @Override
    public void loadAd(Activity activity, String appId, final String platformKey, String placementId,
                       final String blockId, final PlatformAdCallback callback) {
        this.callback = callback;
        states.put(blockId, 1);
        StandInSplashPlatform.answerLater(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(platformKey)) {
                    states.put(blockId, 0);
                    callback.onAdFailed(blockId, 4001, "No ad for an empty posId.");
                } else {
                    states.put(blockId, 2);
                    callback.onCacheReady(blockId);
                }
            }
        });
    }

    @Override
    public void showAd(Activity activity, String platformKey, final String blockId) {
        if (getCacheState(blockId) != 2) {
            callback.onAdFailed(blockId, 1002, "No cached ad to show.");
            return;
        }
        states.put(blockId, 0);
        final PlatformAdCallback callback = this.callback;
        StandInSplashPlatform.showAdDialog(activity, platformKey, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAdClick(blockId);
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onAdClose(blockId);
            }
        });
        callback.onAdShow(blockId, HashUtils.hash(platformKey + System.currentTimeMillis()));
    }
}
