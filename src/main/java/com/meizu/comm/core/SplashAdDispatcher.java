/*
 * Drives one splash ad request: showSplash adds a full-size transparent container to the caller's
 * view, starts a 4800 ms preload timeout on the main thread and picks a supplier from the
 * placement's block config. Prior entries are tried by ascending priority within their impression
 * limits, then general entries by weighted random draw; the chosen adapter loads into the
 * container with a PlatformSplashCallback relaying its events to the caller's listener. Supplier
 * failures before preload finishes lead to retryNextPlatform; the timeout and later failures share
 * preloadFinished, failureReported and lock to settle which failure the listener hears.
 */
package com.meizu.comm.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class SplashAdDispatcher {

    private final Object lock = new Object();
    /**
     * Set by the first of preload success, the timeout or a failure after preload; until then
     * supplier failures trigger a retry. showSplash resets neither this flag nor failureReported,
     * so both carry over to a second call on the same instance.
     */
    private AtomicBoolean preloadFinished = new AtomicBoolean();
    /** Set by the first failure the listener is told of, so that no second one follows it. */
    private final AtomicBoolean failureReported = new AtomicBoolean();
    /**
     * Reasons each prior or general entry was rejected, cleared at the start of chooseAndShow and
     * logged when no supplier is found.
     */
    private List<ErrorRecord> errorMessages = new ArrayList<>();
    private AdConfig adConfig;
    private AdPlatform currentPlatform;
    private String currentPlatformName;
    private Activity activity;
    private SplashCallback listener;
    private View skipView;
    private Handler handler;
    private PreloadTimeoutTask timeoutTask;
    private ViewGroup container;
    private String placementId;
    private long startTime;

    public SplashAdDispatcher(AdConfig adConfig) {
        // Main-looper handler, so the timeout task and onAdReady's show step run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.adConfig = adConfig;
        // Measured from construction, not from showSplash, in the timing logs.
        this.startTime = System.currentTimeMillis();
    }

    AdPlatform getCurrentPlatform() {
        return currentPlatform;
    }

    /**
     * Must run on the UI thread because it adds a view to parentView. The timeout starts before
     * selection, so the 4800 ms also covers adapter creation and loading.
     */
    public void showSplash(Activity activity, ViewGroup parentView, View skipView,
                    String placementId, SplashCallback listener) {
        Logger.debug("LYLAds-SplashAdDispatcher", "Choose AD platform and show.");
        this.activity = activity;
        this.skipView = skipView;
        this.placementId = placementId;
        this.listener = listener;
        // Cleared so that, until a supplier is chosen, retryNextPlatform falls back to
        // chooseAndShow instead of excluding one chosen earlier.
        currentPlatform = null;
        currentPlatformName = "";
        container = new RelativeLayout(activity);
        container.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parentView.addView(container, params);
        // Keeps the ad container above the parent's other children.
        container.bringToFront();
        // Report type 15 marks the request start; 16 marks a presented ad.
        reportEvent("15");
        startPreloadTimeout(placementId);
        chooseAndShow();
    }

    private void reportEvent(String type) {
        EventReporter.ReportBuilder builder = new EventReporter.ReportBuilder().reportType(type).placementId(placementId);
        EventReporter.getInstance().report(builder);
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    private void startPreloadTimeout(String placementId) {
        Logger.verbose("LYLAds-SplashAdDispatcher", "Start preloading countdown ...");
        // Removes any earlier task first, so only one timeout is pending per dispatcher.
        cancelTimeout();
        timeoutTask = new PreloadTimeoutTask(placementId);
        handler.postDelayed(timeoutTask, 4800L);
    }

    /**
     * Chooses a supplier whose id differs from the current one: the prior list in ascending
     * priority, then the general list in list order with no weighted draw. Rejections are not
     * recorded in errorMessages, and when nothing qualifies nothing is shown or reported, leaving
     * the pending timeout to report 2003. Only the current supplier is excluded, so with prior A
     * then B, a failing B leads back to A.
     */
    private void retryNextPlatform() {
        Logger.info("LYLAds-SplashAdDispatcher", "开屏展示失败，重新选择...");
        PlatformChoice choice = null;
        // Without a current adapter or its config there is nothing to exclude, so the full
        // selection runs again.
        if (currentPlatform == null || currentPlatform.getAdInfo() == null) {
            Logger.debug("Last selected platform is null or blockInfo is null _>: " + currentPlatform);
            chooseAndShow();
            return;
        }
        Logger.debug("LYLAds-SplashAdDispatcher", "Current selected supplier name : " + currentPlatform.getAdInfo().getSupplierName());
        BlockConfig blockInfo = adConfig.getBlockConfig(placementId);
        List<PlatformAdInfo> priorList = blockInfo.getPriorList();
        if (priorList != null && priorList.size() > 0) {
            // A single-entry list is used as is, even over its limit, unless it is the current
            // supplier.
            if (priorList.size() == 1) {
                PlatformAdInfo data = priorList.get(0);
                AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                if (platform != null && !data.getSupplierId().equals(currentPlatform.getAdInfo().getSupplierId())) {
                    choice = new PlatformChoice(platform, data);
                }
            } else {
                // Sorts the config's list in place, by ascending priority.
                Collections.sort(priorList, new AdPriorityComparator());
                for (PlatformAdInfo data : priorList) {
                    if (data != null && !TextUtils.isEmpty(data.getSupplierName())) {
                        Logger.debug("LYLAds-SplashAdDispatcher", "Config prior supplier name : " + data.getSupplierName());
                        if (!TextUtils.isEmpty(data.getSupplierId())) {
                            String supplierId = data.getSupplierId();
                            if (!supplierId.equals(currentPlatform.getAdInfo().getSupplierId())) {
                                int platformLimit = data.getShowLimit();
                                if (platformLimit > 0) {
                                    // Counter for this supplier id with the prior flag true; a
                                    // limit of 0 or below is not enforced.
                                    int count = ImpressionStore.getInstance().getCount(data.getSupplierId(), Boolean.TRUE);
                                    if (count >= platformLimit) {
                                        continue;
                                    }
                                }
                                AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                                if (platform != null) {
                                    choice = new PlatformChoice(platform, data);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (choice == null) {
            List<PlatformAdInfo> generalList = blockInfo.getGeneralList();
            if (generalList != null && generalList.size() > 0) {
                // As in the prior branch, a single general entry skips the limit check.
                if (generalList.size() == 1) {
                    PlatformAdInfo data = generalList.get(0);
                    AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                    if (platform != null && !data.getSupplierId().equals(currentPlatform.getAdInfo().getSupplierId())) {
                        choice = new PlatformChoice(platform, data);
                    }
                } else {
                    for (PlatformAdInfo data : generalList) {
                        if (data != null && !TextUtils.isEmpty(data.getSupplierName())) {
                            Logger.debug("LYLAds-SplashAdDispatcher", "Config generic supplier name : " + data.getSupplierName());
                            if (!TextUtils.isEmpty(data.getSupplierId())) {
                                String supplierId = data.getSupplierId();
                                if (!supplierId.equals(currentPlatform.getAdInfo().getSupplierId())) {
                                    int platformLimit = data.getShowLimit();
                                    if (platformLimit > 0) {
                                        // Uses the counter with the prior flag false, so one
                                        // supplier's prior and general impressions are limited
                                        // separately.
                                        int count = ImpressionStore.getInstance().getCount(data.getSupplierId(), Boolean.FALSE);
                                        if (count >= platformLimit) {
                                            continue;
                                        }
                                    }
                                    AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                                    if (platform != null) {
                                        choice = new PlatformChoice(platform, data);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (choice != null) {
            showPlatform(blockInfo, choice);
        }
    }

    /**
     * Runs a full selection for placementId: prior list first, general list only when that yields
     * nothing, then showPlatform on the result.
     */
    private void chooseAndShow() {
        // Errors from a previous selection are discarded so the logged list covers only this
        // attempt.
        errorMessages.clear();
        BlockConfig blockConfig = adConfig.getBlockConfig(placementId);
        if (blockConfig == null) {
            Logger.error("LYLAds-SplashAdDispatcher", String.format("未查到广告位ID为%s的配置信息", placementId));
            cancelTimeout();
            // A missing block config reports 200108 straight away, without consulting
            // failureReported.
            listener.onAdFailure(placementId, 200108, "Placement id error.");
            return;
        }
        PlatformChoice choice = findPriorPlatform(blockConfig);
        if (choice == null) {
            choice = findGeneralPlatform(blockConfig);
        }
        // Both lists yielded nothing, so 200102 is reported with the collected errors logged,
        // unless 200109 was reported already.
        if (choice == null) {
            Logger.error("LYLAds-SplashAdDispatcher", "Error message list -> " + errorMessages.toString());
            Logger.error("LYLAds-SplashAdDispatcher", "All platform failed.");
            // The timeout is removed before reporting, so no 2003 follows once this path runs.
            cancelTimeout();
            if (listener != null && !failureReported.getAndSet(true)) {
                listener.onAdFailure(placementId, 200102, "No available platform.");
            }
            return;
        }
        showPlatform(blockConfig, choice);
    }

    /**
     * Returns the first entry, in ascending priority, that is within its limit and whose adapter
     * the factory creates; each rejected entry adds an ErrorRecord. A limit of 0 means no limit
     * and a negative one only logs a warning. Example: limit 3 with 3 prior impressions counted
     * skips the entry.
     */
    private PlatformChoice findPriorPlatform(BlockConfig blockConfig) {
        Logger.debug("LYLAds-SplashAdDispatcher", "Call find prior platform method.");
        List<PlatformAdInfo> priorList = blockConfig.getPriorList();
        if (priorList != null && !priorList.isEmpty()) {
            Collections.sort(priorList, new AdPriorityComparator());
            for (PlatformAdInfo data : priorList) {
                if (data != null && !TextUtils.isEmpty(data.getSupplierName())) {
                    int limit = data.getShowLimit();
                    if (limit > 0) {
                        int count = ImpressionStore.getInstance().getCount(data.getSupplierId(), Boolean.TRUE);
                        if (count >= limit) {
                            errorMessages.add(new ErrorRecord(-1, String.format("%s::%s", data.getSupplierName(), "Ad platform show over the limit.")));
                            Logger.warn("LYLAds-SplashAdDispatcher", "The impressions of platform " + data.getSupplierName() + " is out of limits.");
                            continue;
                        }
                    } else if (limit < 0) {
                        Logger.warn("LYLAds-SplashAdDispatcher", "Config error, the platform show number limit is null.");
                    }
                    AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                    if (platform != null) {
                        return new PlatformChoice(platform, data);
                    }
                    errorMessages.add(new ErrorRecord(-1, String.format("%s::%s", data.getSupplierName(), "Ad platform create instance failed.")));
                } else {
                    // Null entries or ones without a supplier name are logged and skipped.
                    Logger.warn("LYLAds-SplashAdDispatcher", "There is a prior config error occurred, our block ID is " + blockConfig.getBlockId() + ".");
                }
            }
        }
        return null;
    }

    /**
     * Filters the general list by impression limit as findPriorPlatform does, then creates the
     * only survivor directly or draws among several by weight. It returns null with no ErrorRecord
     * when the single survivor or ten weighted draws fail to yield an adapter.
     */
    private PlatformChoice findGeneralPlatform(BlockConfig blockConfig) {
        Logger.debug("LYLAds-SplashAdDispatcher", "Call find general platform method.");
        List<PlatformAdInfo> generalList = blockConfig.getGeneralList();
        if (generalList != null && !generalList.isEmpty()) {
            List<PlatformAdInfo> platforms = new ArrayList<>();
            for (PlatformAdInfo data : generalList) {
                if (data != null && !TextUtils.isEmpty(data.getSupplierName())) {
                    int limit = data.getShowLimit();
                    if (limit > 0) {
                        int count = ImpressionStore.getInstance().getCount(data.getSupplierId(), Boolean.FALSE);
                        if (count >= limit) {
                            errorMessages.add(new ErrorRecord(-1, String.format("%s::%s", data.getSupplierName(), "Ad platform show over the limit.")));
                            Logger.warn("LYLAds-SplashAdDispatcher", "The impressions of platform " + data.getSupplierName() + " is out of limits.");
                            continue;
                        }
                    } else if (limit < 0) {
                        Logger.warn("LYLAds-SplashAdDispatcher", "Config error, showNumber is null.");
                    }
                    platforms.add(data);
                } else {
                    Logger.debug("LYLAds-SplashAdDispatcher", String.format("%s --> %s", data, data == null ? "-" : data.getSupplierName()));
                    Logger.warn("LYLAds-SplashAdDispatcher", "There is a general config error occurred, our block ID is " + blockConfig.getBlockId() + ".");
                }
            }
            // Only reached when the general list is non-empty and every entry was filtered out.
            // The caller then reports no 200102 after this failure.
            if (platforms.isEmpty()) {
                Logger.error("LYLAds-SplashAdDispatcher", "The third-party platform list is empty(prior list and general list).");
                errorMessages.add(new ErrorRecord(-1, String.format("%s", "All of ads platform show over the limit.")));
                if (listener != null && !failureReported.getAndSet(true)) {
                    listener.onAdFailure(placementId, 200109, "Impressions is out of limit.");
                }
                return null;
            }
            if (platforms.size() == 1) {
                PlatformAdInfo data = platforms.get(0);
                AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                if (platform != null) {
                    return new PlatformChoice(platform, data);
                }
            } else {
                // Weighted random pick over the cumulative weights, at most 10 attempts
                int count = platforms.size();
                // Cumulative weights: weights 3, 1, 6 give 3, 4, 10. A draw of 0–2 hits index 0, 3
                // hits index 1, and 4–9 hits index 2. Without a positive sum every entry gets a
                // weight of 1.
                int[] rateArray = new int[count];
                int sum = 0;
                for (int i = 0; i < count; i++) {
                    // A zero weight adds nothing, so that entry's bound equals the previous one
                    // and it is never drawn: weights 2, 0, 3 give 2, 2, 5, and a draw of 2 passes
                    // index 1 to hit index 2.
                    sum += platforms.get(i).getWeight();
                    rateArray[i] = sum;
                }
                if (sum <= 0) {
                    for (int i = 0; i < count; i++) {
                        // Fallback bounds 1, 2, up to count give each entry an equal chance.
                        rateArray[i] = i + 1;
                    }
                    sum = count;
                }
                Random random = new Random();
                int matchCount = 0;
                while (matchCount < 10) {
                    matchCount++;
                    Logger.debug("LYLAds-SplashAdDispatcher", "Dice >> " + matchCount);
                    // Draws in [0, sum); sum is positive here after the fallback above.
                    int num = random.nextInt(sum);
                    for (int i = 0; i < rateArray.length; i++) {
                        if (num < rateArray[i]) {
                            PlatformAdInfo data = platforms.get(i);
                            Logger.debug("LYLAds-SplashAdDispatcher", String.format(Locale.getDefault(), "Platform %s's rate number is %d, random num is %d, hit.", data.getSupplierName(), rateArray[i], num));
                            AdPlatform platform = PlatformFactory.getInstance().createPlatform(data);
                            if (platform != null) {
                                return new PlatformChoice(platform, data);
                            }
                            // A failed creation ends this draw only; the same entry can be drawn
                            // again on the next of the ten tries.
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pairs a created adapter with the config entry that produced it, so showPlatform can pass
     * that entry's ids to the load call.
     */
    class PlatformChoice {
        AdPlatform platform;
        PlatformAdInfo config;

        PlatformChoice(AdPlatform platform, PlatformAdInfo config) {
            this.platform = platform;
            this.config = config;
        }
    }

    /**
     * Records the adapter as current, so retryNextPlatform can exclude its supplier, and hands it
     * the skip view and container before loadSplash. The callback carries the block id, which
     * becomes the placement id in every event relayed to the listener.
     */
    private void showPlatform(BlockConfig blockInfo, PlatformChoice choice) {
        AdPlatform platform = choice.platform;
        PlatformAdInfo data = choice.config;
        currentPlatform = platform;
        currentPlatformName = data.getSupplierName();
        Logger.debug("LYLAds-SplashAdDispatcher", "The selected platform of the splash AD is " + currentPlatformName);
        Logger.info("LYLAds-SplashAdDispatcher", "Splash ad choose platform " + currentPlatformName + ", total time : " + (System.currentTimeMillis() - startTime) + "ms");
        platform.setSkipView(skipView);
        platform.setContainer(container);
        platform.loadSplash(activity, data.getAppId(), data.getPosId(), data.getSlotId(), blockInfo.getBlockId(), new PlatformSplashCallback(data, blockInfo.getBlockId()));
    }

    /**
     * Relays one adapter's splash events to the caller's listener, replacing the adapter's
     * placement id with the block id it was built with, and turns failures into retries or final
     * reports.
     */
    class PlatformSplashCallback implements SplashCallback {
        private PlatformAdInfo platformConfig;
        private String placementId;

        PlatformSplashCallback(PlatformAdInfo config, String placementId) {
            this.platformConfig = config;
            this.placementId = placementId;
        }

        @Override
        public void onCountdownTick(long millisUntilFinished) {
            if (listener != null) {
                listener.onCountdownTick(millisUntilFinished);
            }
        }

        @Override
        public void onAdReady(String placementId) {
            // Posted to the main thread; at run time it shows through currentPlatform, the adapter
            // chosen last, which need not be the one calling.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("LYLAds-SplashAdDispatcher", "Time choose platform : " + (System.currentTimeMillis() - startTime) + "ms");
                    currentPlatform.showInContainer(container, platformConfig.getSlotId(), PlatformSplashCallback.this.placementId);
                }
            });
        }

        @Override
        public void onPreloadFinished(String placementId) {
            Logger.debug("LYLAds-SplashAdDispatcher", "#onAdsReady : " + placementId + ", is preload finished?" + String.valueOf(preloadFinished));
            // The timeout is removed on every call, but the listener hears only the first, since
            // preloadFinished is never cleared.
            cancelTimeout();
            if (!preloadFinished.get()) {
                preloadFinished.set(true);
                if (listener != null) {
                    listener.onPreloadFinished(this.placementId);
                }
            }
        }

        @Override
        public void onAdPresent(String placementId) {
            Logger.warn("LYLAds-SplashAdDispatcher", "#onAdsPresent : " + placementId);
            // Read-modify-write of the impression count under the same lock as the timeout and
            // failure paths. It is keyed by supplier id and prior flag.
            synchronized (lock) {
                int count = ImpressionStore.getInstance().getCount(platformConfig.getSupplierId(), platformConfig.isPrior());
                ImpressionStore.getInstance().setCount(platformConfig.getSupplierId(), platformConfig.isPrior(), count + 1);
            }
            reportEvent("16");
            if (listener != null) {
                listener.onAdPresent(this.placementId);
            }
        }

        @Override
        public void onAdDismissed(String placementId) {
            Logger.warn("LYLAds-SplashAdDispatcher", "#onAdsDismissed : " + placementId);
            if (listener != null) {
                listener.onAdDismissed(this.placementId);
            }
        }

        @Override
        public void onAdClosed(String placementId, int status) {
            Logger.warn("LYLAds-SplashAdDispatcher", "#onAdsDismissed : " + status);
            if (listener != null) {
                listener.onAdClosed(this.placementId, status);
            }
        }

        @Override
        public void onAdFailure(String placementId, int errorCode, String message) {
            Logger.warn("LYLAds-SplashAdDispatcher", "#onAdsFailure : " + errorCode + " " + message);
            // Before preload finishes, failures lead to another supplier and are not passed on.
            // After that, the first is reported as 2004 with the supplier's message, unless the
            // timeout reported 2003.
            if (!preloadFinished.get()) {
                // 重新选择
                retryNextPlatform();
                return;
            }
            cancelTimeout();
            // Shared with the timeout task: whichever runs first sets preloadFinished, so either
            // the timeout then skips its 2003 or this block finds failureReported already set.
            synchronized (lock) {
                if (!preloadFinished.get()) {
                    preloadFinished.set(true);
                }
                if (listener != null && !failureReported.getAndSet(true)) {
                    listener.onAdFailure(this.placementId, 2004, message);
                }
            }
        }
    }

    /**
     * Fires on the main handler 4800 ms after scheduling. If preload has not finished it sets both
     * flags and reports 2003, so later supplier failures skip the retry and the checked reports
     * 200102, 200109 and 2004 are suppressed.
     */
    class PreloadTimeoutTask implements Runnable {
        private String placementId;
        /**
         * Its own start time, measured from scheduling, used only for the duration log.
         */
        private long startTime;

        PreloadTimeoutTask(String placementId) {
            this.placementId = placementId;
            this.startTime = System.currentTimeMillis();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            synchronized (lock) {
                Logger.verbose("LYLAds-SplashAdDispatcher",
                        String.format("Third-party ads preload duration time is %d, finish state is %s.",
                                System.currentTimeMillis() - startTime, preloadFinished.get()));
                if (!preloadFinished.get()) {
                    preloadFinished.set(true);
                    failureReported.set(true);
                    // 超时
                    if (listener != null) {
                        listener.onAdFailure(placementId, 2003, "Request timeout!");
                    }
                }
            }
        }
    }
}
