package com.meizu.comm.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for a reward video ad network's SDK, which this project does not rebuild. A load
 * answers 200 ms later on the main thread: loaded, or an error for an empty posId. Showing a loaded
 * ad opens a dialog with a plain ad view that "plays" for 5 s; closing it reports a reward only
 * once the play finished. Showing without a loaded ad fails.
 */
public class StandInRewardVideo implements PlatformAd {

    private final PlatformAdInfo adInfo;
    private volatile int state;
    private PlatformListener listener;

    public StandInRewardVideo(PlatformAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public PlatformAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public boolean isPriority() {
        return adInfo.isPriority();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void load(Activity activity, String sourceId, final String placementKey, final String blockId,
                     final PlatformListener listener) {
        this.listener = listener;
        state = 1;
        StandInSplashPlatform.answerLater(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(placementKey)) {
                    state = 0;
                    listener.onAdError(blockId, 4001, "No ad for an empty posId.");
                } else {
                    state = 2;
                    listener.onAdLoaded(blockId);
                }
            }
        });
    }

    @Override
    public void show(Activity activity, String placementKey, final String blockId) {
        final PlatformListener listener = this.listener;
        if (state != 2) {
            listener.onAdFailed(blockId);
            return;
        }
        state = 0;
        final boolean[] played = new boolean[1];
        final CountDownThread video = new CountDownThread(5000, 1000, new CountDownThread.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                played[0] = true;
                listener.onAdPlayed(1);
            }
        });
        StandInSplashPlatform.showAdDialog(activity, placementKey, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(blockId);
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                video.quit();
                listener.onAdClosed(blockId, played[0]);
            }
        });
        video.start();
        listener.onAdShow(blockId, HashUtils.hash(placementKey + System.currentTimeMillis()));
    }
}
