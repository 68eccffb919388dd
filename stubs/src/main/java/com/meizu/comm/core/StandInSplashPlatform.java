package com.meizu.comm.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for a splash ad network's SDK, which this project does not rebuild. It answers like a
 * network: 200 ms after a load, on the main thread. An empty posId fails (4001); any other shows a
 * plain coloured view "Ad <posId>" for 5 s, or until the skip view is pressed.
 */
public class StandInSplashPlatform implements AdPlatform {

    static final long ANSWER_DELAY_MS = 200;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private PlatformAdInfo adInfo;
    private View skipView;
    private ViewGroup container;
    private View adView;
    private SplashCallback callback;

    /**
     * Runs the network's answer on the main thread after ANSWER_DELAY_MS.
     */
    static void answerLater(Runnable answer) {
        MAIN.postDelayed(answer, ANSWER_DELAY_MS);
    }

    /**
     * The plain view an ad shows: its posId on a solid colour.
     */
    static TextView adView(Context context, String posId) {
        TextView view = new TextView(context);
        view.setText("Ad " + posId);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa8));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        return view;
    }

    /**
     * Shows the plain ad view of posId in a dialog, as the interstitial and reward networks do.
     */
    static void showAdDialog(Activity activity, String posId, View.OnClickListener onClick,
                             DialogInterface.OnDismissListener onDismiss) {
        Dialog dialog = new Dialog(activity);
        View view = adView(activity, posId);
        view.setOnClickListener(onClick);
        dialog.setContentView(view);
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    @Override
    public PlatformAdInfo getAdInfo() {
        return adInfo;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isReady() {
        return SdkGlobal.appContext != null;
    }

    @Override
    public void init(PlatformAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public void setSkipView(View skipView) {
        this.skipView = skipView;
    }

    @Override
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void loadSplash(final Activity activity, String appId, final String posId, String slotId,
                           final String placementId, final SplashCallback callback) {
        this.callback = callback;
        answerLater(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(posId)) {
                    callback.onAdFailure(placementId, 4001, "No ad for an empty posId.");
                    return;
                }
                adView = adView(activity, posId);
                callback.onAdReady(placementId);
                callback.onPreloadFinished(placementId);
            }
        });
    }

    @Override
    public void showInContainer(ViewGroup container, String slotId, final String placementId) {
        final SplashCallback callback = this.callback;
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final CountDownThread countDown = new CountDownThread(5000, 1000, new CountDownThread.CountDownListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                callback.onCountdownTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                callback.onAdDismissed(placementId);
            }
        });
        if (skipView != null) {
            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countDown.quit();
                    callback.onAdClosed(placementId, 1);
                }
            });
        }
        countDown.start();
        callback.onAdPresent(placementId);
    }
}
