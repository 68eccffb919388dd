/*
 * Shows a splash ad for one placement once the ad config has been fetched. The constructor starts
 * the config request. On success it builds a SplashAdDispatcher from that config on the main
 * thread and hands it the activity, container, skip view, placement id and a wrapped listener. On
 * failure it passes the error straight to the listener on the main thread. ListenerAdapter turns
 * the dispatcher's SplashCallback events into the app-facing SplashAdListener calls.
 */
package com.meizu.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.comm.core.AdConfig;
import com.meizu.comm.core.ConfigCallback;
import com.meizu.comm.core.ConfigLoader;
import com.meizu.comm.core.MainThreadExecutor;
import com.meizu.comm.core.SplashAdDispatcher;
import com.meizu.comm.core.SplashCallback;

/**
 * A splash ad for one placement: loads the ad config, then lets the dispatcher choose a platform
 * and show it over the container. The listener is called on the main thread.
 */
public class SplashAd {

    public SplashAd(final Activity activity, final ViewGroup container, final View skipView,
                    final String posId, final SplashAdListener listener) {
        // The request runs on the TaskExecutor, so the constructor returns before any listener
        // call, and each SplashAd fetches the config again.
        ConfigLoader.getInstance().load(new ConfigCallback<AdConfig>() {
            @Override
            public void onSuccess(final AdConfig config) {
                // ConfigLoader calls back on its worker thread, so the dispatcher, which works
                // with views, is started through the main looper. post always queues the task.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        new SplashAdDispatcher(config).showSplash(activity, container, skipView, posId,
                                new ListenerAdapter(listener));
                    }
                });
            }

            @Override
            public void onFailure(final int code, final String message) {
                // A failed request ends here with onAdError and no dispatcher is created. The code
                // is the HTTP status or -1 for an exception.
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdError(code, message);
                    }
                });
            }
        });
    }

    /**
     * Each callback forwards to one listener method and drops the placement id.
     */
    private static class ListenerAdapter implements SplashCallback {

        private final SplashAdListener listener;

        ListenerAdapter(SplashAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCountdownTick(long millisUntilFinished) {
            listener.onTick(millisUntilFinished);
        }

        /**
         * Readiness is not forwarded; the app's onAdLoaded comes from onPreloadFinished instead.
         */
        @Override
        public void onAdReady(String placementId) {
        }

        @Override
        public void onPreloadFinished(String placementId) {
            listener.onAdLoaded();
        }

        @Override
        public void onAdPresent(String placementId) {
            listener.onAdShow();
        }

        /**
         * A dismissal reaches the app as onAdClosed with reason 0, while onAdClosed below passes
         * the dispatcher's status through unchanged.
         */
        @Override
        public void onAdDismissed(String placementId) {
            listener.onAdClosed(0);
        }

        @Override
        public void onAdClosed(String placementId, int status) {
            listener.onAdClosed(status);
        }

        @Override
        public void onAdFailure(String placementId, int errorCode, String message) {
            listener.onAdError(errorCode, message);
        }
    }
}
