/*
 * A process-wide singleton that runs reward-video ads for several ad blocks, each backed by one or
 * more ad platforms. loadAd opens a pending request per block with a three-minute timeout, then
 * preloadBlock starts one platform load per platform id listed for each block, fetching and
 * parsing config first if needed. Each PlatformWrapper turns platform callbacks into AdEvents that
 * reach onEvent: a load success resolves every pending block that lists the platform, and enough
 * errors for one block end it as no-fill. show needs a load that resolved through loadAd, then
 * shows the first ready priority platform by rank or a weight-random generic one. pendingRequests,
 * fallbackRequests and the timeout tasks are changed together under lock, and app listener
 * callbacks are posted to the main thread.
 */
package com.meizu.comm.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.ads.rewardvideo.RewardVideoAdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements AdEventListener so parseConfig can hand the strategy itself to every PlatformWrapper
 * as its event callback, which routes all platform results into onEvent.
 */
public final class RewardVideoAdStrategy implements AdEventListener {

    private static final String TAG = "LYLAds-RewardVideoAdStrategy";

    private volatile boolean initialized = false;
    /**
     * Set true only after parseConfig succeeds; loadAd uses it to choose between preloading and
     * fetching config, and show refuses with 6001 while it is false.
     */
    private AtomicBoolean configLoaded = new AtomicBoolean();
    /**
     * Held weakly so this singleton does not keep an Activity alive; init and show replace it, and
     * preloadPlatform reports error 4004 once it has been cleared.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Block id to the set of platform ids configured for it, filled by parseConfig;
     * findBlocksForPlatform uses it in reverse to map a platform event back to its blocks.
     */
    private Map<String, Set<String>> blockPlatforms;
    /**
     * Assigned only after a successful parse; isReady treats null as the module not being
     * initialized yet.
     */
    private AdConfig adConfig;
    /**
     * Last isReady result per block; show trusts a cached true without checking again and writes
     * false after each show attempt, so the next show checks afresh.
     */
    private Map<String, Boolean> readyCache = new HashMap<>();

    /**
     * 视频广告事件监听
     */
    private volatile Map<String, RewardVideoAdListener> listeners =
        Collections.synchronizedMap(new HashMap<String, RewardVideoAdListener>());
    /**
     * 记录最后一次加载广告的时间
     */
    private volatile ConcurrentHashMap<String, Long> lastRequestTimes = new ConcurrentHashMap<>();
    /**
     * 加载成功等待展示的广告广告位-时间映射
     */
    private volatile ConcurrentHashMap<String, Long> readyTimes = new ConcurrentHashMap<>();
    /**
     * 正在请求的广告广告位-对象映射
     */
    private volatile ConcurrentHashMap<String, ValueHolder<RewardVideoAdListener>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * 备用请求
     */
    private volatile ConcurrentHashMap<String, ValueHolder<RewardVideoAdListener>> fallbackRequests = new ConcurrentHashMap<>();


    /**
     * Per-block time of the last config reload started by isReady, used to allow at most one such
     * reload per minute.
     */
    private Map<String, Long> lastIsReadyTimes = new HashMap<>();
    /**
     * Timeout tasks are posted on this main-looper handler so the same handler can cancel them
     * with removeCallbacks when a request resolves.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the combined check-then-update steps on pendingRequests and fallbackRequests; loadAd,
     * preloadBlock, onEvent, failAll and TimeoutTask all take it.
     */
    private final Object lock = new Object();

    private PriorityComparator priorityComparator = new PriorityComparator();
    /**
     * Read once when the singleton is built and only logged by init.
     */
    private String platformList = AdConfigManager.getInstance().getPlatformList();

    /**
     * Platform id to wrapper, split by the priority flag; one id can have an entry in both maps,
     * and findPlatforms returns the priority one first.
     */
    private Map<String, PlatformWrapper> priorityPlatforms =
        Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>(1));
    private Map<String, PlatformWrapper> genericPlatforms =
        Collections.synchronizedMap(new LinkedHashMap<String, PlatformWrapper>(4));

    /**
     * The holder class is initialized on the first getInstance call, so the singleton is created
     * lazily, and the JVM's class-initialization rules keep that creation to one instance across
     * threads.
     */
    private static final class SingletonHolder {

        private static final RewardVideoAdStrategy instance = new RewardVideoAdStrategy();
    }

    /**
     * Orders wrappers by ascending rank; equal wrappers, equal ranks or any null compare as 0, so
     * sorting keeps their relative order.
     */
    static class PriorityComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return this.comparePriority((PlatformWrapper) o1, (PlatformWrapper) o2);
        }

        public int comparePriority(PlatformWrapper b1, PlatformWrapper b2) {
            if (b1 != null && b2 != null) {
                if (b1.equals(b2)) {
                    return 0;
                } else if (b1.rank == b2.rank) {
                    return 0;
                } else {
                    // For ranks 3 and 1 this returns 1, so the rank-1 wrapper sorts first and
                    // choosePlatform takes it with get(0).
                    return b1.rank > b2.rank ? 1 : -1;
                }
            }
            return 0;
        }
    }

    /**
     * Binds one PlatformAd to its config and state: failure backoff, load throttling and the id of
     * the block being shown. Its PlatformListener callbacks become AdEvent ids: 11 loaded, 12
     * error, 20 shown, 21 show failed, 22 or 23 closed with or without reward, 30 clicked, 40
     * played.
     */
    class PlatformWrapper implements PlatformListener {

        /**
         * Built from platform name, source id and placement; every event carries it as the
         * platform id, and priorityKey hashes it for the impression counter.
         */
        private final String key;
        private PlatformAd platformAd;
        private PlatformAdInfo platformInfo;
        private AdEventListener eventCallback;
        /**
         * Set by showNow and stamped as the block id on the events this wrapper emits, which
         * onEvent uses to find the app listener.
         */
        private String callbackBlockId;
        private String sourceId;
        private String adKey;
        private String platformName;
        private String placementKey;
        /**
         * Lower ranks sort earlier under PriorityComparator.
         */
        private int rank;
        private double price;
        private boolean isPriority;
        /**
         * Relative share of this wrapper in pickWeighted's random choice among ready generic
         * platforms.
         */
        private int weight;
        /**
         * Impressions allowed by hasReachedLimit and the choose filters; zero or less means no
         * limit.
         */
        private int impressionLimit;

        /**
         * Failure backoff: failureTime is stamped when the count reaches 3, and isFailing then
         * blocks loads for five minutes; any successful load clears both.
         */
        private int failureCount = 0;
        private long failureTime = 0L;
        /**
         * Start of the latest real platform request; 0 until then, which makes isExpired true.
         */
        private long lastRequestTime = 0;

        /**
         * Copies all the fields it needs from the info once, so later reads do not go back to
         * platformInfo; callback must be non-null to receive the events.
         */
        PlatformWrapper(PlatformAdInfo platformInfo, @NonNull AdEventListener callback) {
            this.platformInfo = platformInfo;
            this.eventCallback = callback;
            sourceId = platformInfo.getSourceId();
            adKey = platformInfo.getAdKey();
            platformName = platformInfo.getPlatformName();
            placementKey = platformInfo.getPlacementKey();
            rank = platformInfo.getRank();
            price = platformInfo.getPrice();
            weight = platformInfo.getWeight();
            impressionLimit = platformInfo.getImpressionLimit();
            key = AdKeyBuilder.build(platformName, sourceId, placementKey);
            isPriority = platformInfo.isPriority();
        }

        void setPlatformAd(PlatformAd platformAd){
            this.platformAd = platformAd;
        }

        public void load(Activity activity, String callbackBlockId) {
            // A failing wrapper does not call the platform and answers at once with error 400201
            // through onAdError, which also counts as one more failure and emits event 12 for
            // no-fill tracking.
            if (isFailing()) {
                String msg = String.format("Too many failures in platform %s, please try again later.", platformName);
                Logger.warn(TAG, msg);
                onAdError(placementKey, 400201, msg);
            } else if (platformAd != null) {
                int state = platformAd.getState();
                if (state == 1 && !isExpired()) {
                    // 状态为1且距上次请求未满3分钟，跳过本次加载
                    Logger.debug(TAG, String.format("", key));
                } else if (state == 2) {
                    // State 2 means an ad is already loaded, so success is reported from the
                    // cached ad without a new request.
                    onAdLoaded("");
                } else {
                    // Stamped before the request so isExpired measures three minutes from the
                    // start of this load; the state-1 branch above emits no event, leaving the
                    // block waiting for the load already in flight or for its timeout.
                    lastRequestTime = System.currentTimeMillis();
                    platformAd.load(activity, sourceId, placementKey, callbackBlockId, this);
                }
            } else {
                String msg = String.format("AD platform %s's instance is null.", platformName);
                Logger.warn(TAG, msg);
                onAdError(placementKey, -1, msg);
            }
        }

        public void showNow(final Activity activity, final String callbackBlockId) {
            // Stored before posting the show so show, click and close events from this display
            // carry the right block id.
            this.callbackBlockId = callbackBlockId;
            if (platformAd != null) {
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        platformAd.show(activity, placementKey, callbackBlockId);
                    }
                });
            } else {
                // Without a platform instance the show fails at once as event 21, which onEvent
                // passes to the listener as error 1002.
                onAdFailed(callbackBlockId);
            }
        }

        private boolean isFailing() {
            // Example: a third error at time t blocks loads until t plus 300000 ms; later errors
            // leave failureTime at t, so after that window loads go through again until a success
            // resets the count.
            return failureCount >= 3 && System.currentTimeMillis() - failureTime < 300000;
        }

        public boolean isAdReady() {
            // Only state 2 counts as ready; it is what hasReadyPlatform and the choose filters
            // test.
            return platformAd != null && platformAd.getState() == 2;
        }

        boolean isExpired() {
            // True when 180000 ms, three minutes, have passed since the last request; with no
            // request yet lastRequestTime is 0, so it is true.
            return System.currentTimeMillis() - lastRequestTime >= 180000;
        }

        /**
         * 广告错误回调
         *
         * @param placementId 广告位ID
         * @param code        错误码
         * @param msg         错误说明
         */
        @Override
        public void onAdError(String placementId, int code, String msg) {
            // The failure is recorded before the event goes out, so backoff state is already
            // updated when onEvent counts the error for the block.
            recordFailure();
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, 12, this.key, code, msg));
            }
        }

        private void recordFailure() {
            failureCount += 1;
            // Only the exact third failure sets the time, so further failures do not push the
            // five-minute window later.
            if (failureCount == 3) {
                failureTime = System.currentTimeMillis();
            }
        }

        /**
         * 广告加载成功回调
         *
         * @param placementId 广告内部ID
         */
        @Override
        public void onAdLoaded(String placementId) {
            // A success ends any backoff, so the next error starts counting from one.
            failureCount = 0;
            failureTime = 0L;
            if (this.eventCallback != null) {
                // This event carries no block id; onEvent finds the affected blocks from the
                // platform key alone.
                this.eventCallback.onEvent(new AdEvent(11, this.key));
            }
        }

        /**
         * 广告展示回调
         */
        @Override
        public void onAdShow(String placementId, String requestId) {
            // The counts are taken before event 20 goes out, so limits already include this
            // impression when the app hears of the show.
            countImpression(placementId);
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, 20, this.key));
            }
        }

        /**
         * 记录展示次数（广告位及平台各计一次）
         *
         * @param placementId 广告位ID
         */
        private void countImpression(String placementId){
            ImpressionCounter.incrementCount(placementId);
            // Counted under the same hashed key that hasReachedLimit and the choose filters read,
            // so the limit is kept per wrapper and per priority flag.
            ImpressionCounter.incrementCount(priorityKey(key, isPriority));
        }
        /**
         * 广告点击回调
         */
        @Override
        public void onAdClicked(String placementId) {
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, 30, this.key));
            }
        }


        /**
         * 广告关闭回调
         */
        @Override
        public void onAdClosed(String placementId, boolean reward) {
            // The reward flag picks event 22 for a rewarded close and 23 for an early close.
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, reward ? 22 : 23, this.key));
            }
        }

        /**
         * 广告展现失败回调
         *
         * @param placementId 注册广告的ID
         */
        @Override
        public void onAdFailed(String placementId) {
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, 21, this.key));
            }
        }

        /**
         * 广告播放进度回调
         *
         * @param state 状态信息
         */
        @Override
        public void onAdPlayed(int state) {
            // Event 40 makes onEvent call loadConfig, which with config already loaded just runs a
            // fresh preload for the next show.
            Logger.debug(TAG, "The ad platform is playing or play completed, unlock platform and start next preload.");
            if (this.eventCallback != null) {
                this.eventCallback.onEvent(new AdEvent(this.callbackBlockId, 40, this.key));
            }
        }
    }

    /**
     * Private so the only instance is the one in SingletonHolder.
     */
    private RewardVideoAdStrategy() {
    }

    public static RewardVideoAdStrategy getInstance() {
        return RewardVideoAdStrategy.SingletonHolder.instance;
    }

    /**
     * Stores the activity weakly and the listener for this placement, replacing any earlier
     * listener for the same id; no config or ad is loaded here, so loadAd must follow.
     */
    public void init(Activity activity, String placementId, RewardVideoAdListener listener) {
        Logger.verbose(TAG, "Version:" + SdkInfo.getVersion()
            + ", productName:RewardVideoAd");

        Logger.verbose(TAG, "----------RewardVideoAd init----------");
        Logger.verbose(TAG, "Video ads platform List : " + platformList);

        activityRef = new WeakReference<>(activity);
        listeners.put(placementId, listener);
        if (!initialized) {
            initialized = true;
        }
    }

    /**
     * Fetches config asynchronously; the first valid config is parsed once, later successes only
     * preload again, and any invalid or failed fetch ends every pending request through failAll.
     */
    private void loadConfig() {
        ConfigLoader.getInstance().load(new ConfigCallback<AdConfig>() {
            @Override
            public void onSuccess(AdConfig config) {
                // Once a config is loaded, a newly fetched config is not parsed again; the
                // wrappers built from the first one stay in use.
                if (adConfig != null && configLoaded.get()) {
                    preloadBlock("");
                } else if (config != null && config.isValid()) {
                    // adConfig and configLoaded are set only after parseConfig returns true, so a
                    // config that yields no platforms leaves the module unloaded and the next
                    // loadAd fetches again.
                    if (parseConfig(config)) {
                        adConfig = config;
                        configLoaded.set(true);
                        preloadBlock("");
                    } else {
                        String message = "The AD config returned, but invalid.";
                        Log.e("", message);
                        failAll(200104, message);
                    }
                } else {
                    String message = "The AD config returned, but invalid.";
                    Log.e("", message);
                    failAll(200104, message);
                }
            }

            @Override
            @SuppressLint("DefaultLocale")
            public void onFailure(int code, String msg) {
                Logger.warn(TAG, String.format("Load video config failed, code=%d, message=%s", code, msg));
                String message = "No AD config obtained.";
                Log.e("", message);
                failAll(200103, message);
            }
        });
    }

    /**
     * Returns false only when the parser yields no platforms; otherwise it stores the block map,
     * builds wrappers into the priority and generic maps, and fails at once any pending request
     * for a block that has no platforms.
     */
    private boolean parseConfig(AdConfig adConfig) {
        BlockConfigParser configParser = new BlockConfigParser(adConfig);

        List<PlatformAd> platformAds = configParser.getPlatforms();
        if (platformAds.isEmpty()) {
            return false;
        }

        blockPlatforms = configParser.getBlockPlatforms();
        StringBuilder sb = new StringBuilder();
        sb.append("The all reward video ads block size is : ").append(blockPlatforms.size()).append('\n');
        // 配置解析
        for (String id : blockPlatforms.keySet()) {
            // This loop runs once per block and makes new wrappers for all platforms each time;
            // later puts replace earlier ones under the same id, so the maps end up holding the
            // wrappers from the last block's pass.
            for (PlatformAd platformAd : platformAds) {
                PlatformAdInfo adInfo = platformAd.getAdInfo();

                PlatformWrapper wrapper = new PlatformWrapper(adInfo, this);
                wrapper.setPlatformAd(platformAd);
                if (platformAd.isPriority()) {
                    priorityPlatforms.put(adInfo.getId(), wrapper);
                } else {
                    genericPlatforms.put(adInfo.getId(), wrapper);
                }
            }

            Set<String> blockPlatformIds = blockPlatforms.get(id);
            sb.append("The block(").append(id).append(") platform config size is : ")
                .append(blockPlatformIds == null ? "0" : blockPlatformIds.size()).append('\n');
            // A block with no platforms can never fill, so its pending request is removed and
            // failed with 200102 now instead of waiting three minutes for its timeout.
            if (blockPlatformIds == null || blockPlatformIds.isEmpty()) {
                synchronized (lock) {
                    final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(id);
                    if (holder != null) {
                        pendingRequests.remove(id);
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.value != null) {
                                    // No ads available.
                                    holder.value.onAdError(200102,
                                        "No available platform.");
                                }
                            }
                        });
                    }
                }

            }
        }
        Logger.debug(TAG, sb.toString());
        return true;
    }

    /**
     * Clears every pending request: cancels its timeout, calls its listener's onAdError directly
     * on the calling thread rather than posting it, and removes it through the iterator while
     * holding the lock.
     */
    private void failAll(int code, String message) {
        synchronized (lock) {
            Iterator<Map.Entry<String, ValueHolder<RewardVideoAdListener>>> it =
                pendingRequests.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ValueHolder<RewardVideoAdListener>> entry = it.next();
                if (entry != null && entry.getValue() != null) {
                    if (entry.getValue().pendingTask != null) {
                        mainHandler.removeCallbacks(entry.getValue().pendingTask);
                    }
                    if (entry.getValue().value != null) {
                        entry.getValue().value.onAdError(code, message);
                    }
                }
                it.remove();
            }
        }
    }

    /**
     * Returns at once; the work runs on TaskExecutor. Under the lock it finds or creates the
     * block's pending holder and restarts its timeout, then preloads if config is loaded or
     * fetches config, whose success callback preloads.
     */
    public void loadAd(final String placementId) {
        Logger.verbose(TAG, "------------ loadAd ----------");
        Logger.verbose(TAG, "placementId >>> " + placementId);

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(placementId);
                    if (holder == null) {
                        // A fallback holder was made by preloadBlock when platforms were asked to
                        // load with no request pending; adopting it keeps the results it already
                        // tallied and attaches the listener.
                        holder = fallbackRequests.get(placementId);
                        if (holder != null) {
                            holder.setValue(listeners.get(placementId));
                            fallbackRequests.remove(placementId);
                        } else {
                            holder = new ValueHolder<>(placementId, listeners.get(placementId));
                        }
                        pendingRequests.put(placementId, holder);
                    }
                    holder.increasePendingCount();

                    if (holder.pendingTask != null) {
                        mainHandler.removeCallbacks(holder.pendingTask);
                    }
                    // Each call cancels the old timeout and starts a new one of 180000 ms, so
                    // calls at t and t plus 60000 fail the request at t plus 240000 if nothing
                    // resolves it first.
                    holder.pendingTask = new TimeoutTask(placementId);
                    mainHandler.postDelayed(holder.pendingTask, 180000L);
                }

                if (RewardVideoAdStrategy.this.configLoaded.get()) {
                    preloadBlock(placementId);
                } else {
                    loadConfig();
                }
            }
        });
    }

    /**
     * Two steps: a named block that already has a loaded platform is resolved as loaded at once;
     * then every block not requested in the last three minutes has its holder reset and one
     * wrapper per platform id loaded, priority first, skipping wrappers past their impression
     * limit.
     */
    @SuppressLint("DefaultLocale")
    private void preloadBlock(String callbackBlockId) {
        //当广告位有广告时，进行缓存并通知上层
        if (!StringUtils.isEmpty(callbackBlockId) && hasReadyPlatform(callbackBlockId)) {
            synchronized (lock) {
                final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(callbackBlockId);
                if (holder != null) {
                    //广告位预加载完成，移除超时任务
                    mainHandler.removeCallbacks(holder.pendingTask);
                    pendingRequests.remove(callbackBlockId);
                    readyTimes.put(callbackBlockId, System.currentTimeMillis());

                    Logger.info(TAG, String.format("保存广告位（%s），需要调用展示逻辑", callbackBlockId));
                    MainThreadExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.value != null) {
                                holder.value.onAdLoaded();
                            }
                        }
                    });
                }
            }
        }

        List<PlatformWrapper> overLimit = new ArrayList<>(1);
        List<PlatformWrapper> withinLimit = new ArrayList<>(1);

        // Every configured block is visited, not only the one passed in; the argument is used only
        // by the early check above.
        for (String blockId : blockPlatforms.keySet()) {
            Logger.verbose(TAG, "---> Start preload the ad block " + blockId);
            // A block whose last request started less than three minutes ago is skipped whole, so
            // its platforms are not loaded again while results may still be coming.
            if (isRequestPending(blockId)) {
                continue;
            }
            //每个广告位下有多个广告商，需要分开处理
            Set<String> blockPlatformIds = blockPlatforms.get(blockId);
            // With no platforms the block cannot fill, so any pending request ends with onNoAd
            // 200201.
            if (blockPlatformIds == null || blockPlatformIds.size() <= 0) {
                Logger.warn(TAG, "No ads platform are available, please make sure all of SDK resource was included correctly.");
                // 清空并且回调
                synchronized (lock) {
                    final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(blockId);
                    if (holder != null) {
                        pendingRequests.remove(blockId);
                        if (holder.value != null) {
                            MainThreadExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.value.onNoAd(200201,
                                        "No ads platform are available, please make sure all of SDK resource was included correctly.");
                                }
                            });
                        }
                    }
                }
                continue;
            }

            ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(blockId);
            if (holder != null) {
                Logger.debug(TAG, String.format("发起广告请求（%s），广告商个数为 %d", blockId, blockPlatformIds.size()));
                lastRequestTimes.put(blockId, System.currentTimeMillis());
                reportRequest(blockId, "");
                // The holder is reset with the block's platform count; onEvent adds one result per
                // platform error and reports no-fill once the holder says it is complete.
                holder.reset(blockPlatformIds.size());
            } else {
                // No request is pending for this block, yet its platforms will load; a fallback
                // holder still collects their results so a later loadAd can adopt it.
                Logger.warn(TAG, "没有发起广告请求，无法将平台请求总数设置在广告请求实体中...");
                holder = new ValueHolder<>(blockId, null);
                holder.reset(blockPlatformIds.size());
                fallbackRequests.put(blockId, holder);
            }

            for (String platformId : blockPlatformIds) {
                final List<PlatformWrapper> platformWrappers = findPlatforms(platformId);
                // Without a wrapper this platform can never answer, so the failure is recorded in
                // every pending holder whose block lists it and sent as event 12; that keeps the
                // block's no-fill count reachable.
                if (platformWrappers == null || platformWrappers.isEmpty()) {
                    Logger.warn(TAG, "[PRELOAD] Can not find the third-party platform which id is " + platformId);
                    synchronized (lock) {
                        Set<String> blocks = this.findBlocksForPlatform(platformId);
                        Iterator<String> blockIterator = blocks.iterator();
                        while (blockIterator.hasNext()) {
                            String otherBlockId = blockIterator.next();
                            ValueHolder<RewardVideoAdListener> otherHolder = pendingRequests.get(otherBlockId);
                            if (otherHolder != null) {
                                otherHolder.putResult(platformId, "No platform wrapper instance.");
                            }
                        }
                    }

                    onEvent(new AdEvent(blockId, 12, platformId,
                        200110, "No platform wrapper instance."));
                    continue;
                }

                // The two lists are reused across platform ids and cleared for each one.
                overLimit.clear();
                withinLimit.clear();
                withinLimit.addAll(platformWrappers);
                // Wrappers start in withinLimit and move to overLimit when they have reached their
                // impression limit.
                for (PlatformWrapper wrapper : platformWrappers) {
                    if (wrapper != null) {
                        if (hasReachedLimit(wrapper)) {
                            // 记录已达展示上限的平台
                            overLimit.add(wrapper);
                            // 从待执行列表中移除
                            withinLimit.remove(wrapper);
                        }
                    } else {
                        Logger.warn(TAG, "[PRELOAD] platformWrapper from findPlatformById() is null");
                    }
                }

                if (withinLimit.size() > 0) {
                    Logger.debug(TAG, "超过限制的广告平台为: " + overLimit.toString());
                    boolean preloaded = false;
                    // 优先加载优先级平台
                    for (PlatformWrapper wrapper : withinLimit) {
                        if (wrapper.isPriority) {
                            Logger.debug(TAG, "Do preload priority platform " + platformId);
                            preloadPlatform(blockId, wrapper);
                            preloaded = true;
                            break;
                        }
                    }
                    if (!preloaded) {
                        for (PlatformWrapper wrapper : withinLimit) {
                            if (!wrapper.isPriority) {
                                Logger.debug(TAG, "Do preload generic platform " + platformId);
                                preloadPlatform(blockId, wrapper);
                                break;
                            }
                        }
                    }
                } else {
                    Logger.debug(TAG, "The platform " + platformId + " is out of display limit.");
                    // Every wrapper for this id is over its limit, so error 5003 goes through the
                    // first wrapper; that counts toward its backoff and toward the block's no-fill
                    // total.
                    platformWrappers.get(0).onAdError(blockId, 5003, "Impression is out of limits.");
                }
            }
        }
    }

    /**
     * 预加载平台广告
     *
     * @param callbackBlockId 需要请求的广告位
     * @param wrapper         加载到平台驱动中的自定义广告判断及加载的中间层
     */
    private void preloadPlatform(String callbackBlockId, @NonNull PlatformWrapper wrapper) {
        // Uses the wrapper's instance when it has one, otherwise asks AdConfigManager for it and
        // stores it on the wrapper for later calls.
        PlatformAd ad = wrapper.platformAd;
        if (ad == null) {
            ad = AdConfigManager.getInstance().findPlatformAd(wrapper.platformInfo);
        }
        if (ad == null) {
            Logger.warn(TAG, "[PRELOAD] Can not find the third-party RewardVideoAd platform " + wrapper.platformName);
            wrapper.onAdError(callbackBlockId, 5001, "No platform " + wrapper.platformName);
        } else {
            wrapper.setPlatformAd(ad);
            // An ad already loaded is reported as event 11 without a new request, so pending
            // blocks listing this platform resolve at once.
            if (ad.getState() == 2) {
                String msg = String.format("激励视频广告(%s)加载过程中，发现广告源(%s)加载成功，返回成功回调", callbackBlockId, wrapper.key);
                Logger.verbose(TAG, msg);
                wrapper.onAdLoaded(callbackBlockId);
            } else if (this.activityRef != null && this.activityRef.get() != null) {
                // load may still skip the request, answer from cache or refuse under backoff; see
                // PlatformWrapper.load.
                wrapper.load(this.activityRef.get(), wrapper.adKey);
            } else {
                Logger.warn(TAG, "[PRELOAD] Current activity is destroyed, the platform " + wrapper.platformName + " preload interrupt.");
                Log.e("", "Current activity is destroyed.");
                // With the activity gone no load can start, so error 4004 is reported and counts
                // toward the block's no-fill total.
                wrapper.onAdError(callbackBlockId, 4004, "Current activity is destroyed.");
            }
        }
    }

    private boolean isRequestPending(String blockId) {
        // Example: a request stamped at t makes this true at t plus 100000 ms and false from t
        // plus 180000; the stamp is removed when a load succeeds or the block ends as no-fill.
        Long lastRequestTime = lastRequestTimes.get(blockId);
        long current = System.currentTimeMillis();
        if (lastRequestTime != null && lastRequestTime > 0
            && current - lastRequestTime < 180000L) {
            Logger.debug(TAG, String.format("广告位(%s)上一次加载尚未结束，本次忽略...", blockId));
            return true;
        } else {
            return false;
        }
    }

    private void reportRequest(String blockId, String price) {
        EventReporter.ReportBuilder builder = new EventReporter.ReportBuilder()
            .setBlockId(blockId).setPrice(price);
        EventReporter.getInstance().report(builder);
    }

    /**
     * The priority suffix keeps a priority wrapper and a generic wrapper with the same key on
     * separate impression counters; HashUtils.hash makes the stored key.
     */
    private static String priorityKey(String platformKey, boolean isPriority) {
        if (isPriority) {
            platformKey += "priority";
        }
        return HashUtils.hash(platformKey);
    }

    private List<PlatformWrapper> findPlatforms(String id) {
        // Returns up to two wrappers, priority first, and an empty list rather than null when
        // neither map has the id.
        List<PlatformWrapper> platforms = new ArrayList<>();
        PlatformWrapper priority = priorityPlatforms.get(id);
        if (priority != null) {
            platforms.add(priority);
        }
        PlatformWrapper generic = genericPlatforms.get(id);
        if (generic != null) {
            platforms.add(generic);
        }
        return platforms;
    }

    /**
     * 平台展示次数是否已达上限
     */
    private boolean hasReachedLimit(@NonNull PlatformWrapper platformWrapper) {
        // Example: a limit of 5 with a stored count of 5 returns true; a limit of 0 or no counter
        // entry yet returns false.
        int impressionLimit = platformWrapper.impressionLimit;
        if (impressionLimit <= 0) {
            return false;
        }

        CacheEntry ce = ImpressionCounter.load(priorityKey(platformWrapper.key, platformWrapper.isPriority));
        if (ce != null) {
            return ce.getCount() >= platformWrapper.impressionLimit;
        } else {
            return false;
        }
    }

    public boolean isReady(String blockId) {
        Logger.verbose(TAG, "---------------RewardVideoAd isReady---------------");
        Logger.debug(TAG, "[BLOCK_ID] => " + blockId);

        // Without adConfig the answer is false and no load is started; with it, a miss triggers at
        // most one config reload per block per minute.
        boolean hasReady = false;

        if (adConfig != null) {
            hasReady = hasReadyPlatform(blockId);
            if (!hasReady) {
                Long lastTime = lastIsReadyTimes.get(blockId);
                long current = System.currentTimeMillis();
                // Example: a miss at t starts a reload, further misses until t plus 60000 only
                // log, and the next miss after that reloads again.
                if (lastTime != null && current - lastTime <= 1000 * 60) {
                    Logger.debug(TAG, "#isReady 调用频繁，跳过发起广告请求任务");
                } else {
                    lastIsReadyTimes.put(blockId, System.currentTimeMillis());
                    loadConfig();
                }
            }
        } else {
            Log.w("", "The initialization of video ads module has not be completed!");
        }

        // Cached for show, which trusts a true value without checking the platforms again.
        readyCache.put(blockId, hasReady);
        Logger.debug(TAG, "[IS_READY] Is the block(" + blockId + ") ready? " + hasReady);

        return hasReady;
    }

    /**
     * 是否具有缓存广告
     *
     * @param blockId 广告位id
     * @return 广告位下是否有加载完成的平台
     */
    private boolean hasReadyPlatform(String blockId) {
        // True as soon as any wrapper of any platform listed for the block is in state 2; an
        // unknown block or one with no platforms gives false.
        List<PlatformWrapper> wrapperList = null;
        Set<String> idSet = blockPlatforms.get(blockId);
        if (idSet != null && idSet.size() > 0) {
            for (String platformId : idSet) {
                wrapperList = findPlatforms(platformId);
                for (PlatformWrapper wrapper : wrapperList) {
                    if (wrapper.isAdReady()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void show(Activity activity, @NonNull final String blockId) {
        Logger.verbose(TAG, "---------------RewardVideoAd show---------------");
        Logger.debug(TAG, "[BLOCK_ID] => " + blockId);

        // Before config is loaded there are no wrappers to show, so the listener gets error 6001
        // on the main thread.
        if (!configLoaded.get()) {
            final RewardVideoAdListener listener = listeners.get(blockId);
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    String msg = "RewardVideoAd was not initialized or failed to initialize.";
                    Log.e("", msg);
                    if (listener != null) {
                        listener.onAdError(6001, msg);
                    }
                }
            });
            return;
        }

        //没有缓存广告
        if (!readyTimes.containsKey(blockId)) {
            String msg = "Please call the #loadAd method first!";
            Log.e("", msg);
            return;
        }

        //反馈缓存已使用或者已过期
        readyTimes.remove(blockId);
        this.activityRef = new WeakReference<>(activity);
        ActivityTracker.getInstance().setActivity(activity);

        Boolean ready = readyCache.get(blockId);
        // Parsed as (ready != null && ready) || isReady(blockId): a cached true skips the platform
        // check, otherwise isReady checks live state and may start a reload.
        if (ready != null && ready || isReady(blockId)) {
            PlatformWrapper finalPick = choosePlatform(blockId);
            if (finalPick != null) {
                finalPick.showNow(activity, blockId);
            } else {
                String msg = "Unknown error: No ads to show.";
                Log.e("", msg);
                RewardVideoAdListener listener = listeners.get(blockId);
                if (listener != null) {
                    listener.onAdError(1002, msg);
                }
            }
            // Cleared after every attempt, shown or not, so a stale true cannot reach the next
            // show.
            readyCache.put(blockId, false);
        } else {
            final RewardVideoAdListener listener = listeners.get(blockId);
            MainThreadExecutor.post(new Runnable() {
                @Override
                public void run() {
                    String msg = "No ad cached or ad is expired.";
                    Log.e("", msg);
                    if (listener != null) {
                        listener.onAdError(600101, msg);
                    }
                }
            });
        }
    }

    private PlatformWrapper choosePlatform(String blockId) {
        // Priority platforms win whenever any is ready and within its limit; the list is sorted by
        // rank, so get(0) is the lowest rank.
        List<PlatformWrapper> priorityPlatforms = this.getPriorityPlatforms(blockId);
        if (priorityPlatforms.isEmpty()) {
            PlatformWrapper finalPick = this.pickWeighted(blockId, this.getGenericPlatforms(blockId));
            if (finalPick != null) {
                Logger.debug(TAG, "RewardVideoAd choose generic platform _> " + finalPick.platformName);
            }

            return finalPick;
        } else {
            PlatformWrapper finalPick = priorityPlatforms.get(0);
            if (finalPick != null) {
                Logger.debug(TAG, "RewardVideoAd choose prior platform _> " + finalPick.platformName);
            }

            return finalPick;
        }
    }

    /**
     * 获取优先级对象对应的 PlatformWrapper 集合
     *
     * @param blockId 广告位id
     * @return 按排序后的可展示优先级平台
     */
    private List<PlatformWrapper> getPriorityPlatforms(String blockId) {
        // Returns the ready, within-limit priority wrappers for the block sorted by rank, or an
        // empty list when the block or the priority map is empty.
        Set<String> idSet = this.blockPlatforms.get(blockId);
        if (idSet != null && idSet.size() > 0 && this.priorityPlatforms.size() > 0) {
            List<PlatformWrapper> platforms = new ArrayList<>();
            Iterator<String> iterator = idSet.iterator();

            while (true) {
                String id;
                PlatformWrapper platform;
                // The inner loop skips ids with no priority wrapper; when ids run out the
                // collected list is sorted and returned, which is the only exit from the outer
                // loop.
                do {
                    if (!iterator.hasNext()) {
                        Collections.sort(platforms, this.priorityComparator);
                        return platforms;
                    }

                    id = iterator.next();
                    platform = this.priorityPlatforms.get(id);
                } while (platform == null);

                //平台未达到限制条件，且处于缓存策略中，才能去被选中
                CacheEntry ce = ImpressionCounter.load(priorityKey(platform.key, true));
                // Eligible when no counter exists, the limit is zero or less, or the count is
                // below the limit, and the wrapper is marked priority and holds a loaded ad.
                if ((ce == null
                    || platform.impressionLimit <= 0
                    || platform.impressionLimit > 0
                    && ce.getCount() < platform.impressionLimit)
                    && platform.isPriority && platform.isAdReady()) {
                    platforms.add(platform);
                }
            }
        } else {
            return Collections.emptyList();
        }
    }

    private List<PlatformWrapper> getGenericPlatforms(String blockId) {
        Set<String> idSet = this.blockPlatforms.get(blockId);
        if (idSet != null && idSet.size() > 0 && this.genericPlatforms.size() > 0) {
            List<PlatformWrapper> platforms = new ArrayList<>();
            Iterator<String> iterator = idSet.iterator();

            while (iterator.hasNext()) {
                String id = iterator.next();
                PlatformWrapper platform = this.genericPlatforms.get(id);
                if (platform != null) {
                    CacheEntry ce = ImpressionCounter.load(priorityKey(platform.key, false));
                    // Same test as the priority list, but on the generic counter key and with the
                    // priority flag required to be false.
                    if ((ce == null
                        || platform.impressionLimit <= 0
                        || platform.impressionLimit > 0
                        && ce.getCount() < platform.impressionLimit)
                        && !platform.isPriority && platform.isAdReady()) {
                        platforms.add(platform);
                    }
                }
            }

            return platforms;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Picks one ready generic wrapper at random in proportion to weight: a single one is returned
     * directly, and an empty list, empty block id or exception gives null.
     */
    @SuppressLint("DefaultLocale")
    private PlatformWrapper pickWeighted(String blockId, List<PlatformWrapper> readyPlatforms) {
        if (!TextUtils.isEmpty(blockId) && readyPlatforms != null && !readyPlatforms.isEmpty()) {
            if (readyPlatforms.size() == 1) {
                Logger.debug(TAG, "The ready generic platform size is 1, return.");
                return readyPlatforms.get(0);
            } else {
                try {
                    int[] probability = new int[readyPlatforms.size()];
                    int rateCount = 0;

                    // Running totals: weights 2, 3 and 5 give [2, 5, 10] and rateCount 10, so
                    // random values 0 to 1 pick the first, 2 to 4 the second and 5 to 9 the third.
                    for (int i = 0; i < probability.length; ++i) {
                        rateCount += readyPlatforms.get(i).weight;
                        probability[i] = rateCount;
                        Logger.verbose(TAG, String.format("Weight= %d; RateCount=%d", readyPlatforms.get(i).weight, rateCount));
                    }
                    // Without a positive total every platform gets a weight of 1.
                    if (rateCount <= 0) {
                        for (int i = 0; i < probability.length; ++i) {
                            probability[i] = i + 1;
                        }
                        rateCount = probability.length;
                    }

                    Logger.debug(TAG, "The random seed：" + rateCount);
                    int randomValue = (new Random()).nextInt(rateCount);
                    Logger.debug(TAG, "The random value：" + randomValue);

                    for (int i = 0; i < probability.length; ++i) {
                        if (randomValue < probability[i]) {
                            return readyPlatforms.get(i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        } else {
            Logger.debug(TAG, "Block id is empty or ready platform set is empty.");
            return null;
        }
    }

    /**
     * 广告内部SDK事件回调
     *
     * @param event 回调事件实例
     */
    @Override
    public synchronized void onEvent(AdEvent event) {
        // Synchronized, so events from different platforms are handled one at a time; the app
        // listener is looked up by the event's block id, and every listener callback is posted to
        // the main thread.
        Logger.debug(TAG, "New callback: EventId=" + event.getEventId());
        final RewardVideoAdListener listener = listeners.get(event.getBlockId());

        switch (event.getEventId()) {
            case 10:
                break;
            case 11:

                //发起广告请求 -> 广告位对应的每个广告商返回响应
                Logger.verbose(event.getPlatformId() + "");
                synchronized (lock) {
                    // One platform success resolves every pending block that lists the platform:
                    // timeout cancelled, request removed, readyTimes set so show can proceed, and
                    // onAdLoaded posted.
                    Set<String> blocks = this.findBlocksForPlatform(event.getPlatformId());
                    Iterator<String> blockIterator = blocks.iterator();
                    while (blockIterator.hasNext()) {
                        String id = blockIterator.next();
                        final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(id);
                        if (holder != null) {
                            mainHandler.removeCallbacks(holder.pendingTask);
                            pendingRequests.remove(id);
                            // The request stamp is dropped so isRequestPending lets the next
                            // preload of this block go ahead.
                            if (lastRequestTimes.containsKey(id)) {
                                reportRequest(id, "");
                                lastRequestTimes.remove(id);
                            }

                            Logger.info(TAG, String.format("保存广告位（%s），需要调用展示逻辑", id));
                            readyTimes.put(id, System.currentTimeMillis());

                            //回调
                            if (holder.value != null) {
                                MainThreadExecutor.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.value.onAdLoaded();
                                    }
                                });
                            }
                        } else {
                            Logger.warn(TAG, String.format("加载成功：开发者没有调用广告位%s的加载方法...", id));
                        }
                    }
                }
                break;
            case 12:
                Logger.warn(event.getPlatformId() + "");
                synchronized (lock) {
                    String platformId = event.getPlatformId();
                    // Each error is added to the pending holder of every block that lists the
                    // platform; when a holder is complete the request ends with onNoAd 200201 and
                    // its stamp is cleared.
                    Set<String> blocks = this.findBlocksForPlatform(platformId);
                    Iterator<String> blockIterator = blocks.iterator();

                    while (blockIterator.hasNext()) {
                        String id = blockIterator.next();
                        final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(id);
                        if (holder != null) {
                            holder.putResult(platformId, event.getMessage());
                            if (holder.isComplete()) {
                                Log.e("", holder.dumpValues());
                                mainHandler.removeCallbacks(holder.pendingTask);
                                // Remove.
                                pendingRequests.remove(id);
                                lastRequestTimes.remove(id);
                                if (holder.value != null) {
                                    MainThreadExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // No ads fill.
                                            holder.value.onNoAd(200201, "No ad fill.");
                                        }
                                    });
                                }
                            }
                        } else {
                            // With no pending request the error is still tallied in the fallback
                            // holder, so a later loadAd that adopts it sees the results so far.
                            ValueHolder<RewardVideoAdListener> fallbackHolder = fallbackRequests.get(id);
                            if (fallbackHolder != null) {
                                fallbackHolder.putResult(platformId, event.getMessage());
                                if (fallbackHolder.isComplete()) {
                                    Logger.warn(TAG, String.format("加载失败：开发者没有调用广告位%s的加载方法...", id));
                                }
                            } else {
                                Logger.warn(TAG, String.format("加载失败：广告位%s没有任何错误记录,,,", id));
                            }
                        }
                    }
                }
                break;
            case 30:
                Logger.info("点击视频成功：" + event.getPlatformId());
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }
                });
                break;
            case 20:
                Logger.info(event.getPlatformId() + "");
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    }
                });
                break;
            case 21:
                Logger.info(event.getPlatformId() + "");
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Show failures from event 21 reach the app as error 1002 with the
                            // platform's message appended.
                            listener.onAdError(1002, "Show error: " + event.getMessage());
                        }
                    }
                });
                break;
            case 22:
                Logger.info(event.getPlatformId() + "");
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClosed(true);
                        }
                    }
                });
                break;
            case 23:
                Logger.info("视频广告提前关闭，无奖励：" + event.getPlatformId());
                MainThreadExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClosed(false);
                        }
                    }
                });
                break;
            case 40:
                // Played events start a new preload through loadConfig so another ad may be ready
                // for the next show.
                loadConfig();
                break;
            default:
                break;
        }
    }

    /**
     * Reverse lookup from a platform id to every block whose set contains it; a new set is built
     * on each call, so callers may iterate it freely.
     */
    private Set<String> findBlocksForPlatform(String id) {
        Iterator<Map.Entry<String, Set<String>>> iterator = this.blockPlatforms.entrySet().iterator();

        Set<String> blocks = new HashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            if (entry.getValue().contains(id)) {
                blocks.add(entry.getKey());
            }
        }

        return blocks;
    }

    public void release() {

    }

    /**
     * 请求超时任务
     */
    class TimeoutTask implements Runnable {

        /**
         * Posted on mainHandler by loadAd and cancelled there when the block resolves; if it runs
         * while the block is still pending, the request is removed and the listener gets error
         * 2003.
         */
        String blockId;

        TimeoutTask(String blockId) {
            this.blockId = blockId;
        }

        @Override
        public void run() {
            // Takes the same lock as onEvent's resolution, so a block is either resolved or timed
            // out, never both; a block already removed leads only to a log line.
            synchronized (lock) {
                final ValueHolder<RewardVideoAdListener> holder = pendingRequests.get(blockId);
                if (holder != null) {
                    Logger.debug(TAG, "请求超时，回调超时失败回调...");
                    pendingRequests.remove(blockId);
                    if (holder.value != null) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                // Timeout
                                holder.value.onAdError(2003, "Request timeout!");
                            }
                        });
                    }
                } else {
                    Logger.debug(TAG, "请求超时，但是已返回请求结果，忽略");
                }
            }
        }
    }
}
