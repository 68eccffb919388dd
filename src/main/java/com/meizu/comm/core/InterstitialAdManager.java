/*
 * Coordinates interstitial ad loading and display for ad blocks that are served by several
 * third-party platforms, all behind one singleton. A caller registers a listener with init and
 * then calls loadAd. loadAd records a pending request with a 180-second timeout and either
 * preloads the blocks or fetches the config first. applyConfig turns that config into per-platform
 * wrappers, which preloadBlock starts loading. Each wrapper reports its platform's callbacks back
 * through onEvent, which ends pending requests as loaded, no-fill or failed, and forwards show,
 * click and close events on the main thread. show then picks a ready wrapper within its impression
 * limit: the first prior one by priority, otherwise a weighted random generic one.
 */
package com.meizu.comm.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.ads.interstitial.InterstitialAdListener;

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
 * Implements AdEventListener so that every PlatformWrapper built here reports to this instance
 * through onEvent.
 */
public final class InterstitialAdManager implements AdEventListener {

    /**
     * Maps each block id to the set of platform ids configured for it. It is static so that
     * findBlocksByPlatform can read it, starts as the empty map made by the constructor, and is
     * replaced wholesale by applyConfig.
     */
    private static Map<String, Set<String>> blockPlatforms;

    /**
     * Orders prior wrappers in priorWrappers so that the lowest priority value comes first.
     */
    private PriorityComparator priorityComparator = new PriorityComparator();

    /**
     * Prior wrappers keyed by platform id alone, so a later put for the same id replaces the
     * earlier wrapper whatever block it was built for.
     */
    private Map<String, PlatformWrapper> priorPlatforms;

    /**
     * Non-prior wrappers keyed by platform id; a later put for the same id replaces the earlier
     * one, as with priorPlatforms.
     */
    private Map<String, PlatformWrapper> genericPlatforms;

    /**
     * The config that applyConfig accepted; it is assigned in the same step that sets configReady.
     */
    private AdConfig adConfig;

    /**
     * Becomes true only after applyConfig succeeds. loadAd, isReady and show use it to choose
     * between working with the current blocks and fetching a config.
     */
    private AtomicBoolean configReady = new AtomicBoolean();

    private volatile boolean initialized;

    /**
     * Holds the activity last passed to init or show. preloadPlatform needs it to start platform
     * loads and fails the wrapper with 4004 once it has been collected.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Stores the last isReady answer per block. show treats a stored true as already checked and
     * then sets it to false, so one ready answer serves one show.
     */
    private HashMap<String, Boolean> readyResults = new HashMap<>();

    /**
     * Listener per id from init. loadAd, show and onEvent look it up by block id, so the id given
     * to init must match the block id.
     */
    private volatile Map<String, InterstitialAdListener> listeners =
            Collections.synchronizedMap(new HashMap<String, InterstitialAdListener>());

    /**
     * Time of the last preload start per block. isInCooldown skips a block whose entry is under
     * 180000 ms old, and the entry is cleared when a load succeeds or every platform has failed.
     */
    private volatile ConcurrentHashMap<String, Long> lastLoadTimes = new ConcurrentHashMap<>();

    /**
     * Time a block was reported loaded. show refuses a block without an entry and removes the
     * entry it uses, so each reported load allows one show.
     */
    private volatile ConcurrentHashMap<String, Long> loadedTimes = new ConcurrentHashMap<>();

    /**
     * Requests from loadAd still waiting for an outcome, keyed by block id. Entries are removed on
     * load, full failure, missing platforms, a config error or timeout, in each case while holding
     * lock.
     */
    private volatile Map<String, ValueHolder<InterstitialAdListener>> pendingRequests =
            new ConcurrentHashMap<>();

    /**
     * Holders that preloadBlock creates for blocks nobody has called loadAd on. They collect
     * platform failures, and a later loadAd adopts one and attaches the listener.
     */
    private volatile Map<String, ValueHolder<InterstitialAdListener>> fallbackRequests =
            new ConcurrentHashMap<>();

    /**
     * Makes the check-then-remove steps on pendingRequests atomic across the worker thread, the
     * main-thread timeouts and onEvent.
     */
    private final Object lock = new Object();

    /**
     * Posts and cancels TimeoutTask instances on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read once when the singleton is built and used only in the init log line.
     */
    private String platformList = AdConfigManager.getInstance().getPlatformList();

    /**
     * The JVM initialises this holder class on the first getInstance call, which makes the
     * singleton both lazy and created once.
     */
    private static class InstanceHolder {
        private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();
    }

    public static InterstitialAdManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Resets the static blockPlatforms along with the two wrapper maps.
     */
    private InterstitialAdManager() {
        blockPlatforms = new LinkedHashMap<>();
        priorPlatforms = new LinkedHashMap<>();
        genericPlatforms = new LinkedHashMap<>();
    }

    /**
     * Registers the listener and activity only; no config is fetched here, since the first loadAd
     * does that.
     */
    public void init(Activity activity, @NonNull String placementId, InterstitialAdListener adListener) {
        Logger.verbose("LYLAds-InsertAdStrategy" ,"Version:" + SdkInfo.getVersion() + ", productName:InterstitialAd");
        Logger.verbose("LYLAds-InsertAdStrategy", "---------------InterstitialAd init---------------");
        Logger.debug("LYLAds-InsertAdStrategy", "Insert ads platform list : " + platformList);

        // A repeated init for the same id replaces the listener for later lookups, while a holder
        // already created keeps the listener it captured.
        listeners.put(placementId, adListener);
        setActivity(activity);

        if (!initialized) {
            initialized = true;
        }
    }

    private void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Asks ConfigLoader for the ad config. It runs from loadAd before a config is in place, from
     * isReady on a miss, and after a show failure or close. Once a config has been applied, a
     * success only triggers a fresh preload pass.
     */
    private void loadConfig() {
        ConfigLoader.getInstance().load(new ConfigCallback<AdConfig>() {
            @Override
            public void onSuccess(AdConfig adConfig) {
                // With a config already applied, the newly returned config is ignored. The empty
                // block id makes preloadBlock skip its immediate ready check and just preload
                // every block.
                if (configReady.get() && InterstitialAdManager.this.adConfig != null) {
                    preloadBlock("");
                    return;
                }

                // A null or invalid config, or one that applyConfig rejects, fails every pending
                // request with 200104. configReady stays false, so the next loadAd asks again.
                if (adConfig != null && adConfig.isValid()) {
                    boolean applied = applyConfig(adConfig);
                    if (applied) {
                        InterstitialAdManager.this.adConfig = adConfig;
                        configReady.set(true);
                        preloadBlock("");
                    } else {
                        Log.e("mz_mob_tag", "InterstitialAd config loadAd successfully, but not effectively.");
                        notifyAllError(200104, "The AD config returned, but invalid.");
                    }
                } else {
                    Log.e("mz_mob_tag", "InterstitialAd config loadAd successfully, but not effectively.");
                    notifyAllError(200104, "The AD config returned, but invalid.");
                }
            }

            @SuppressLint("DefaultLocale")
            @Override
            public void onFailure(int code, String message) {
                // Fails every pending request with 200103; configReady is untouched, so a later
                // loadAd retries the fetch.
                Logger.warn("LYLAds-InsertAdStrategy", String.format("Load insert config failed, code=%d, message=%s", code, message));
                Log.e("mz_mob_tag", "No AD config obtained.");
                notifyAllError(200103, "No AD config obtained.");
            }
        });
    }

    /**
     * Builds a wrapper for every block and platform config pair and files it under its platform id
     * in the prior or generic map. Returns false, leaving all state unchanged, when the parser
     * yields no platform configs. A block with no platform ids has its pending request failed with
     * 200102.
     */
    private boolean applyConfig(AdConfig config) {
        BlockConfigParser parser = new BlockConfigParser(config);
        List<PlatformConfig> platformList = parser.getPlatformConfigs();
        if (platformList.isEmpty()) {
            return false;
        }

        // Replaced before the wrappers are built, so findBlocksByPlatform and preloadBlock see the
        // new block layout from here on.
        blockPlatforms = parser.getBlockPlatforms();
        StringBuilder sb = new StringBuilder();
        sb.append("The all insert ads block size is : ");
        sb.append(blockPlatforms.size());
        sb.append('\n');
        for (String blockId : blockPlatforms.keySet()) {
            // Because both maps are keyed by platform id only, each platform id ends up mapped to
            // the wrapper built during the last block visited.
            for (PlatformConfig platformConfig : platformList) {

                PlatformAdInfo adInfo = platformConfig.getAdInfo();

                PlatformWrapper platformWrapper = new PlatformWrapper(blockId, adInfo, this);
                platformWrapper.setPlatformConfig(platformConfig);

                Logger.debug("LYLAds-InsertAdStrategy", String.format("Platform id %s, platform isPrior %s, wrapper is prior %s",
                        adInfo.getPlatformId(),
                        platformConfig.isPrior(),
                        platformWrapper.prior));

                // Which map a wrapper goes in follows platformConfig.isPrior, while selection
                // later reads the wrapper's own prior flag taken from adInfo; the debug line above
                // logs both.
                if (platformConfig.isPrior()) {
                    priorPlatforms.put(adInfo.getPlatformId(), platformWrapper);
                } else {
                    genericPlatforms.put(adInfo.getPlatformId(), platformWrapper);
                }

                Logger.debug("LYLAds-InsertAdStrategy", "Prior platform : " + priorPlatforms.toString());
                Logger.debug("LYLAds-InsertAdStrategy", "Generic Platform : " + genericPlatforms.toString());
            }

            Set<String> platformIds = blockPlatforms.get(blockId);
            sb.append("The block(");
            sb.append(blockId);
            sb.append(") platform config size is : ");
            sb.append(platformIds == null ? "0" : platformIds.size());
            sb.append('\n');

            // A block without platforms can never load, so its pending request is removed and the
            // listener is called back on the main thread.
            if (platformIds == null || platformIds.isEmpty()) {
                synchronized (lock) {
                    final ValueHolder<InterstitialAdListener> holder = pendingRequests.get(blockId);
                    if (holder != null) {
                        pendingRequests.remove(blockId);
                        MainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.value != null) {
                                    holder.value.onAdError(200102, "No available platform.");
                                }
                            }
                        });
                    }
                }
            }
        }
        Logger.debug("LYLAds-InsertAdStrategy", sb.toString());
        return true;
    }

    /**
     * Drains pendingRequests. For each entry with a listener it cancels the timeout and posts the
     * error to the main thread. Every entry is removed, including those whose holder or listener
     * is null, which end without a callback.
     */
    private void notifyAllError(final int code, final String message) {
        synchronized (lock) {
            Iterator<Map.Entry<String, ValueHolder<InterstitialAdListener>>> iterator = pendingRequests.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<String, ValueHolder<InterstitialAdListener>> entry = iterator.next();
                if (entry != null && entry.getValue() != null && entry.getValue().value != null) {
                    if (entry.getValue().pendingTask != null) {
                        mainHandler.removeCallbacks(entry.getValue().pendingTask);
                    }
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            entry.getValue().value.onAdError(code, message);
                        }
                    });
                }
                iterator.remove();
            }
        }
    }

    /**
     * Does its work on TaskExecutor. Under lock it finds or creates the block's holder and
     * restarts its timeout, then preloads if a config is in place and fetches one otherwise.
     */
    public void loadAd(@NonNull final String blockId) {
        Logger.verbose("LYLAds-InsertAdStrategy", "------------ loadAd ----------");
        Logger.verbose("LYLAds-InsertAdStrategy", "PosId >>> " + blockId);

        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                synchronized (lock) {
                    // Reuse order: an existing pending holder, then a fallback holder from an
                    // earlier preload, which keeps its platform count and results, otherwise a new
                    // holder with the registered listener.
                    ValueHolder<InterstitialAdListener> holder = pendingRequests.get(blockId);
                    if (holder == null) {
                        holder = fallbackRequests.get(blockId);
                        if (holder != null) {
                            holder.setValue(listeners.get(blockId));
                            fallbackRequests.remove(blockId);
                        } else {
                            holder = new ValueHolder<>(blockId, listeners.get(blockId));
                        }

                        pendingRequests.put(blockId, holder);
                    }

                    // Repeated loadAd calls before an outcome share one holder. Restarting the
                    // timeout measures the 180000 ms (3 minutes) from the latest call.
                    holder.increasePendingCount();
                    if (holder.pendingTask != null) {
                        mainHandler.removeCallbacks(holder.pendingTask);
                    }
                    holder.pendingTask = new TimeoutTask(blockId);
                    mainHandler.postDelayed(holder.pendingTask, 180000L);
                }

                // configReady only turns true after a successful apply, so until then every loadAd
                // triggers a config fetch.
                if (configReady.get()) {
                    preloadBlock(blockId);
                } else {
                    loadConfig();
                }
            }
        });
    }

    /**
     * If a block id is given and that block is already ready, its pending request is answered as
     * loaded at once. It then walks every configured block, not only the given one. For each block
     * not in cooldown it sizes the holder by the platform count and preloads one wrapper per
     * platform id within its impression limit, preferring prior wrappers.
     */
    @SuppressLint("DefaultLocale")
    private void preloadBlock(String blockId) {

        // An empty id, as passed from loadConfig, skips this immediate check.
        if (!StringUtils.isEmpty(blockId)) {
            if (isBlockReady(blockId)) {
                synchronized (lock) {
                    final ValueHolder<InterstitialAdListener> holder = pendingRequests.get(blockId);
                    if (holder != null) {
                        // Cancels the timeout, and the loadedTimes entry lets show go ahead; the
                        // listener call is posted to the main thread.
                        mainHandler.removeCallbacks(holder.pendingTask);
                        pendingRequests.remove(blockId);
                        loadedTimes.put(blockId, System.currentTimeMillis());
                        Logger.info("LYLAds-InsertAdStrategy", String.format("保存广告位（%s），需要调用展示逻辑", blockId));
                        MainThreadExecutor.execute(new Runnable() {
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
        }

        // Scratch lists, cleared and refilled for each platform id.
        List<PlatformWrapper> overLimit = new ArrayList<>(1);
        List<PlatformWrapper> withinLimit = new ArrayList<>(1);

        for (String id : blockPlatforms.keySet()) {

            // A block whose last preload started under 180 s ago is skipped entirely, so its
            // holder keeps its earlier count and results.
            if (isInCooldown(id)) {
                continue;
            }
            Logger.verbose("LYLAds-InsertAdStrategy", "---> Start preload the ad block " + id);

            Set<String> platformIdSet = blockPlatforms.get(id);
            if (platformIdSet != null && platformIdSet.size() > 0) {
                ValueHolder<InterstitialAdListener> holder = pendingRequests.get(id);
                if (holder != null) {
                    Logger.debug("LYLAds-InsertAdStrategy", String.format("发起广告请求（%s），广告商个数为 %d", id, platformIdSet.size()));
                    // Starts the cooldown, reports result "15", and resets the holder with the
                    // platform count, which the failure path checks through isComplete.
                    lastLoadTimes.put(id, System.currentTimeMillis());
                    reportLoadStat(id, "15");
                    holder.reset(platformIdSet.size());
                } else {
                    Logger.warn("LYLAds-InsertAdStrategy", "没有发起广告请求，无法将平台请求总数设置在广告请求实体中...");
                    // No loadAd has been made for this block, so a listener-less fallback holder
                    // records the failures and a later loadAd can adopt it.
                    holder = new ValueHolder<>(id, null);
                    holder.reset(platformIdSet.size());
                    fallbackRequests.put(id, holder);
                }
            } else {
                // A block with no platform ids ends any pending request with onNoAd 200201 and is
                // skipped for this pass.
                Logger.warn("LYLAds-InsertAdStrategy", "No ads platform are available, please make sure all of SDK resource was included correctly.");
                synchronized (lock) {
                    final ValueHolder<InterstitialAdListener> holder = pendingRequests.get(id);
                    if (holder != null) {
                        pendingRequests.remove(id);
                        if (holder.value != null) {
                            MainThreadExecutor.execute(new Runnable() {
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

            for (String platformId : platformIdSet) {
                List<PlatformWrapper> list = wrappersForId(platformId);
                // A platform id with no wrapper is turned into a failure event 12 with code
                // 200110, so the block's holder still records a result for that platform.
                if (list == null || list.isEmpty()) {
                    Logger.warn("LYLAds-InsertAdStrategy", "[PRELOAD] Can not find the third-party platform which id is " + platformId);
                    onEvent(new AdEvent(id, 12, platformId, 200110, "No platform wrapper instance."));
                    continue;
                }

                overLimit.clear();
                withinLimit.clear();
                withinLimit.addAll(list);
                // Moves wrappers at or over their impression cap from withinLimit to overLimit;
                // null entries are only logged.
                for (PlatformWrapper wrapper : list) {
                    if (wrapper != null) {
                        if (hasReachedLimit(wrapper)) {
                            overLimit.add(wrapper);
                            withinLimit.remove(wrapper);
                        }
                    } else {
                        Logger.warn("LYLAds-InsertAdStrategy", "[PRELOAD] platformWrapper from findPlatformById() is null");
                    }
                }

                // Starts at most one load per platform id, using the first prior wrapper within
                // its limit, or else the first generic one.
                boolean preloaded = false;
                if (withinLimit.size() > 0) {
                    Logger.debug("LYLAds-InsertAdStrategy", "超过限制的广告平台为: " + overLimit.toString());
                    for (PlatformWrapper w : withinLimit) {
                        if (w.prior) {
                            preloaded = true;
                            Logger.debug("LYLAds-InsertAdStrategy", "Do preload priority platform " + platformId);
                            preloadPlatform(id, w);
                            break;
                        }
                    }

                    if (!preloaded) {
                        for (PlatformWrapper w : withinLimit) {
                            if (!w.prior) {
                                Logger.debug("LYLAds-InsertAdStrategy", "Do preload generic platform " + platformId);
                                preloadPlatform(id, w);
                                break;
                            }
                        }
                    }
                } else {
                    Logger.debug("LYLAds-InsertAdStrategy", "The platform " + platformId + " is out of display limit.");
                    list.get(0).onAdFailed(id, 5003, "Impression is out of limits.");
                }
            }
        }
    }

    /**
     * Refreshes the wrapper's config from AdConfigManager. If the platform already holds a cached
     * ad for the block, it reports ready without loading; otherwise it needs a live activity
     * before asking the wrapper to load.
     */
    private void preloadPlatform(String blockId, @NonNull PlatformWrapper wrapper) {

        PlatformConfig config = AdConfigManager.getInstance().findPlatformConfig(wrapper.adInfo);
        // Without a platform config it reports failure 4002, which becomes event 12.
        if (config == null) {
            Logger.warn("LYLAds-InsertAdStrategy", "[PRELOAD] Can not find the third-party InterstitialAd platform " + wrapper.platformName);
            wrapper.onAdFailed(blockId, 4002, "No platform be found.");
            return;
        }
        wrapper.setPlatformConfig(config);

        // state 2: the platform already has a cached ad for this block
        if (config.getCacheState(blockId) == 2) {

            Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)加载过程中，发现广告源(%s)加载成功，返回成功回调", blockId, wrapper.platformId));

            wrapper.onCacheReady(blockId);

        } else {

            if (activityRef == null || activityRef.get() == null) {
                Logger.warn("LYLAds-InsertAdStrategy", "[PRELOAD] Activity is destroyed, the platform " + wrapper.platformName + " preload process interrupt.");
                Log.e("mz_mob_tag", "Current activity is destroyed.");
                wrapper.onAdFailed(blockId, 4004, "Activity is destroyed.");
            } else {
                // The wrapper may still return without a request if a load for this block is in
                // flight and less than 180 s old.
                wrapper.loadAd(activityRef.get(), blockId, wrapper.placementId);
            }

        }
    }

    /**
     * Reverse lookup of every block whose platform set contains the id. onEvent uses it because
     * one platform result affects all blocks that share that platform.
     */
    private static Set<String> findBlocksByPlatform(String platformId) {
        Iterator<Map.Entry<String, Set<String>> > iterator = blockPlatforms.entrySet().iterator();
        Set<String> ids = new HashSet<>();
        while (iterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = iterator.next();
            if (entry.getValue().contains(platformId)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /**
     * Example: a last start 10000 ms ago returns true, while one 200000 ms ago, a missing entry or
     * a value of 0 returns false.
     */
    private boolean isInCooldown(String placementId) {
        Long lastTime = lastLoadTimes.get(placementId);
        long currentTime = System.currentTimeMillis();

        if (lastTime != null && lastTime > 0 && (currentTime - lastTime) < 180000L) {
            Logger.debug("LYLAds-InsertAdStrategy", String.format("广告位(%s)上一次加载尚未结束，本次忽略...", placementId));
            return true;
        }

        return false;
    }

    /**
     * Sends a report carrying the block id and a result code; the shown code uses "15" when a
     * preload starts and "16" when it succeeds.
     */
    private void reportLoadStat(String blockId, String result) {
        EventReporter.ReportBuilder reportBuilder = new EventReporter.ReportBuilder()
                .setBlockId(blockId)
                .setResult(result);
        EventReporter.getInstance().report(reportBuilder);
    }

    /**
     * Builds the impression-counter key. The "priority" suffix keeps prior and generic counts
     * apart for the same platform id: id "7" prior hashes "7priority", while generic hashes "7".
     */
    private static String priorityKey(String platformId, boolean prior) {
        String key;
        if (prior) {
            key = platformId + "priority";
        } else {
            key = platformId;
        }
        return HashUtils.hash(key);
    }

    /**
     * A limit of 0 or less means no cap, and a missing or zero count never hits the cap. Example:
     * limit 3 with count 3 is reached, and count 2 is not.
     */
    private boolean hasReachedLimit(@NonNull PlatformWrapper platformWrapper) {
        if (platformWrapper.impressionLimit > 0) {
            CacheEntry counter = ImpressionCounter.load(priorityKey(platformWrapper.platformId, platformWrapper.prior));
            if (counter != null) {
                int value = counter.getCount();
                if (value != 0 && value >= platformWrapper.impressionLimit) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any platform of the block has a wrapper, prior one checked first,
     * that is under its limit and holds a cached ad (cache state 2). An unknown block or one with
     * no platforms returns false.
     */
    private boolean isBlockReady(String blockId) {

        Set<String> platformIds = blockPlatforms.get(blockId);

        if (platformIds != null && platformIds.size() > 0) {
            for (String id : platformIds) {
                PlatformWrapper priorWrapper = priorPlatforms.get(id);
                if (priorWrapper != null && !hasReachedLimit(priorWrapper) && priorWrapper.isReady(blockId)) {
                    return true;
                }

                PlatformWrapper wrapper = genericPlatforms.get(id);
                if (wrapper != null && !hasReachedLimit(wrapper) && wrapper.isReady(blockId)) {
                    return true;
                }
            }
        } else {
            Log.e("mz_mob_tag", "Block id does not exist or error.");
        }

        return false;
    }

    /**
     * Public readiness check, meaningful only once a config is in place. A miss calls loadConfig,
     * which with a config already applied re-runs preloading for every block. The answer is stored
     * for show.
     */
    public boolean isReady(@NonNull String blockId) {
        Logger.verbose("LYLAds-InsertAdStrategy", "---------------isReady getCacheReady---------------");
        Logger.debug("LYLAds-InsertAdStrategy", "[BLOCK_ID]=" + blockId);

        boolean isReady = false;
        if (configReady.get()) {

            isReady = isBlockReady(blockId);

            if (!isReady) {
                loadConfig();
            }
        } else {
            Log.w("mz_mob_tag", "InterstitialAd was not initialized or failed to initialize.");
        }

        readyResults.put(blockId, isReady);

        Logger.debug("LYLAds-InsertAdStrategy", "[IS_READY] Is the block(" + blockId + ") ready? " + isReady);

        return isReady;
    }

    /**
     * Shows an ad only after a reported load. It fails with 6001 before any config is in place,
     * returns silently without a callback when no load was reported, and fails with 600101 when
     * nothing suitable is cached.
     */
    public void show(Activity activity, String blockId) {
        Logger.verbose("LYLAds-InsertAdStrategy", "---------------InterstitialAd show---------------");
        Logger.debug("LYLAds-InsertAdStrategy", "[BLOCK_ID]=" + blockId);

        if (!configReady.get()) {
            Log.e("mz_mob_tag", "InterstitialAd was not initialized or failed to initialize.");
            final InterstitialAdListener listener = listeners.get(blockId);
            if (listener != null) {
                listener.onAdError(6001, "InterstitialAd was not initialized or failed to initialize.");
            }
            return;
        }

        if (!loadedTimes.containsKey(blockId)) {
            Log.e("mz_mob_tag", "Please call the #loadAd method first!");
            return;
        }

        setActivity(activity);
        // The loaded mark is used up before the ready check, so even a failed show needs a new
        // loadAd first.
        loadedTimes.remove(blockId);

        Boolean savedReady = readyResults.get(blockId);
        // Parsed as (savedReady != null && savedReady) || isReady(blockId). The recheck runs only
        // without a stored true, and its own stored answer is overwritten on the next line.
        if (savedReady != null && savedReady || isReady(blockId)) {

            // Clears the stored answer so that the next show checks again.
            readyResults.put(blockId, false);

            PlatformWrapper wrapper = chooseWrapper(blockId);
            if (wrapper != null) {
                wrapper.showAdNow(activity, blockId);
            } else {
                Log.e("mz_mob_tag", "Unknown error: No ads to show.");
                final InterstitialAdListener listener = listeners.get(blockId);
                if (listener != null) {
                    listener.onAdError(600101, "No ad cached or ad is expired.");
                }
            }
        } else {
            Log.e("mz_mob_tag", "No ad cached or ad is expired.");
            final InterstitialAdListener listener = listeners.get(blockId);
            if (listener != null) {
                listener.onAdError(600101, "No ad cached or ad is expired.");
            }
        }
    }

    /**
     * A prior wrapper is always chosen over generic ones: the lowest priority value among ready
     * prior wrappers, otherwise a weighted random pick among ready generic wrappers. Returns null
     * when neither exists.
     */
    private PlatformWrapper chooseWrapper(String blockId) {
        Set<String> platformIds = blockPlatforms.get(blockId);
        List<PlatformWrapper> priorityList = priorWrappers(blockId, platformIds);
        PlatformWrapper result;
        if (priorityList.isEmpty()) {
            List<PlatformWrapper> wrapperList = genericWrappers(blockId, platformIds);
            Logger.debug("LYLAds-InsertAdStrategy", "Generic platform list : " + wrapperList);
            result = pickWeighted(blockId, wrapperList);
        } else {
            result = priorityList.get(0);
            if (result != null) {
                Logger.debug("LYLAds-InsertAdStrategy", "InterstitialAd choose prior platform _> " + result.platformName);
            }
        }

        return result;
    }

    /**
     * Collects ready prior wrappers for the block that are still under their impression limit,
     * using the same cap test as hasReachedLimit, then sorts them by priority.
     */
    private List<PlatformWrapper> priorWrappers(String blockId, Set<String> platformIds) {
        if (platformIds != null && platformIds.size() > 0) {
            List<PlatformWrapper> list = new ArrayList<>();
            for (String id : platformIds) {
                PlatformWrapper priorWrapper = priorPlatforms.get(id);
                if (priorWrapper != null && priorWrapper.prior && priorWrapper.isReady(blockId)) {
                    CacheEntry counter = ImpressionCounter.load(priorityKey(id, true));
                    Logger.debug("LYLAds-InsertAdStrategy", "Priority platform impression : " + counter);
                    if (priorWrapper.impressionLimit <= 0
                            || counter == null
                            || counter.getCount() == 0
                            || counter.getCount() < priorWrapper.impressionLimit) {
                        list.add(priorWrapper);
                    }
                }
            }
            // The comparator returns 1 when the first priority is larger, so priorities 5 and 2
            // sort to [2, 5] and chooseWrapper takes the one with 2.
            Collections.sort(list, priorityComparator);
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Same filter as priorWrappers for generic wrappers, left unsorted in the set's iteration
     * order, since pickWeighted chooses by weight.
     */
    private List<PlatformWrapper> genericWrappers(String blockId, Set<String> platformIds) {
        if (platformIds != null && platformIds.size() > 0) {
            List<PlatformWrapper> list = new ArrayList<>();
            for (String id : platformIds) {
                PlatformWrapper wrapper = genericPlatforms.get(id);
                if (wrapper != null && wrapper.isReady(blockId)) {
                    CacheEntry counter = ImpressionCounter.load(priorityKey(id, false));
                    Logger.debug("LYLAds-InsertAdStrategy", "Generic platform impression : " + counter);
                    if (wrapper.impressionLimit <= 0
                            || counter == null
                            || counter.getCount() == 0
                            || counter.getCount() < wrapper.impressionLimit) {
                        list.add(wrapper);
                    }
                }
            }
            return list;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Picks a wrapper at random by weight using running totals. Example: weights 3 and 1 give
     * totals [3, 4]. nextInt(4) gives 0 to 3, where 0 to 2 pick the first wrapper and 3 picks the
     * second. Without a positive total every wrapper gets a weight of 1.
     */
    @SuppressLint("DefaultLocale")
    private PlatformWrapper pickWeighted(String blockId, List<PlatformWrapper> readyList) {
        if (!TextUtils.isEmpty(blockId) && readyList != null && !readyList.isEmpty()) {
            // A single candidate is returned without drawing a random number.
            if (readyList.size() == 1) {
                return readyList.get(0);
            }

            try {
                int len = readyList.size();
                int weightRate = 0;
                int[] rates = new int[len];

                for (int i = 0; i < len; i++) {
                    weightRate += readyList.get(i).getWeight();
                    rates[i] = weightRate;
                    Logger.verbose("LYLAds-InsertAdStrategy", String.format("Weight= %d; RateCount=%d", readyList.get(i).weight, weightRate));
                }
                // Zero or negative totals fall back to equal odds: three wrappers give totals [1,
                // 2, 3] and a bound of 3.
                if (weightRate <= 0) {
                    for (int i = 0; i < len; i++) {
                        rates[i] = i + 1;
                    }
                    weightRate = len;
                }

                Logger.debug("LYLAds-InsertAdStrategy", "The random seed：" + weightRate);
                // Draws from 0 up to weightRate minus one, so the last running total always
                // catches the value when all weights are non-negative.
                int randomValue = new Random().nextInt(weightRate);
                Logger.debug("LYLAds-InsertAdStrategy", "The random value：" + randomValue);

                for (int i = 0; i < len; i++) {
                    if (randomValue < rates[i]) {
                        return readyList.get(i);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug("LYLAds-InsertAdStrategy", "Block id is empty or ready platform set is empty.");
        }

        return null;
    }

    /**
     * Returns zero to two wrappers for a platform id, with the prior one first.
     */
    private List<PlatformWrapper> wrappersForId(String platformId) {
        List<PlatformWrapper> list = new ArrayList<>();
        PlatformWrapper prior = priorPlatforms.get(platformId);
        if (prior != null) {
            list.add(prior);
        }
        PlatformWrapper generic = genericPlatforms.get(platformId);
        if (generic != null) {
            list.add(generic);
        }
        return list;
    }

    /**
     * Synchronized on the instance, with lock taken inside for pending state. The listener is
     * looked up by the event's block id before the switch.
     */
    @Override
    public synchronized void onEvent(final AdEvent event) {
        String blockId = event.getBlockId();
        final InterstitialAdListener listener = listeners.get(blockId);

        switch (event.getType()) {
            /**Cache process*/
            case 11:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)加载成功：%s", blockId, event.getPlatformId()));

                synchronized (lock) {
                    Set<String> blockIds = findBlocksByPlatform(event.getPlatformId());
                    for (final String id : blockIds) {
                        final ValueHolder<InterstitialAdListener> holder = pendingRequests.get(id);
                        if (holder != null) {
                            mainHandler.removeCallbacks(holder.pendingTask);
                            pendingRequests.remove(id);

                            // Removing the start time ends the cooldown, and "16" is reported only
                            // when a start was recorded.
                            if (lastLoadTimes.containsKey(id)) {
                                reportLoadStat(id, "16");
                                lastLoadTimes.remove(id);
                            }

                            Logger.info("LYLAds-InsertAdStrategy", String.format("保存广告位（%s），需要调用展示逻辑", id));
                            loadedTimes.put(id, System.currentTimeMillis());
                            if (holder.value != null) {
                                MainThreadExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.value.onAdLoaded();
                                    }
                                });
                            }
                        } else {
                            Logger.warn("LYLAds-InsertAdStrategy", String.format("加载成功：开发者没有调用广告位%s的加载方法...", id));
                        }
                    }
                }
                break;
            // Load failure, event 12: the failure is recorded in the holder of every block that
            // shares the platform. Once the holder reports complete, the request ends with onNoAd
            // 200201 and its cooldown is cleared.
            case 12:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)加载失败：%s", blockId, event.getPlatformId()));

                synchronized (lock) {
                    final String platformId = event.getPlatformId();
                    Set<String> blockIdSet = findBlocksByPlatform(platformId);
                    for (String id : blockIdSet) {
                        final ValueHolder<InterstitialAdListener> holder = pendingRequests.get(id);
                        if (holder != null) {
                            holder.putResult(platformId, event.getMessage());
                            if (holder.isComplete()) {
                                Log.e("mz_mob_tag", holder.dumpValues());
                                mainHandler.removeCallbacks(holder.pendingTask);
                                pendingRequests.remove(id);
                                lastLoadTimes.remove(id);
                                if (holder.value != null) {
                                    MainThreadExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            holder.value.onNoAd(200201, "No ad fill.");
                                        }
                                    });
                                }
                            }
                        } else {
                            // Fallback holders record results too, so a holder that loadAd adopts
                            // later already carries these failures.
                            ValueHolder<InterstitialAdListener> fallbackHolder = fallbackRequests.get(id);
                            if (fallbackHolder != null) {
                                fallbackHolder.putResult(platformId, event.getMessage());
                                if (fallbackHolder.isComplete()) {
                                    Logger.warn("LYLAds-InsertAdStrategy", String.format("加载失败：开发者没有调用广告位%s的加载方法...", id));
                                }
                            } else {
                                Logger.warn("LYLAds-InsertAdStrategy", String.format("加载失败：广告位%s没有任何错误记录,,,", id));
                            }
                        }

                    }
                }
                break;

            /**Display process*/
            case 20:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)展示成功：%s", blockId, event.getPlatformId()));
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdShow();
                        }
                    }
                });
                break;
            // Show failure, event 21 from onAdFailed with 1002: it fetches or refreshes the
            // config, which starts another preload pass, and reports 6001 with the platform's
            // message.
            case 21:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)展示失败：%s", blockId, event.getPlatformId()));
                loadConfig();
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdError(6001, event.getMessage());
                        }
                    }
                });
                break;
            // Close: PlatformWrapper.onAdClose emits 22, and 23 is handled the same way.
            // loadConfig runs before the listener call so that the next ad starts preloading.
            case 22:
            case 23:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)被关闭：%s", blockId, event.getPlatformId()));
                // 预加载下一条广告
                loadConfig();
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClosed();
                        }
                    }
                });
                break;

            /**Click process*/
            case 30:
                Logger.verbose("LYLAds-InsertAdStrategy", String.format("插屏广告(%s)点击成功：%s", blockId, event.getPlatformId()));
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }
                });
                break;
        }

    }

    public void release() {

    }

    /**
     * Raw Comparator that sorts by ascending priority; null arguments, equal wrappers or equal
     * priorities compare as 0.
     */
    static class PriorityComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareWrappers((PlatformWrapper) o1, (PlatformWrapper) o2);
        }

        public int compareWrappers(PlatformWrapper pw1, PlatformWrapper pw2) {

            if (pw1 == null
                    || pw2 == null
                    || pw1.equals(pw2)
                    || pw1.priority == pw2.priority) {
                return 0;
            }
            return pw1.priority > pw2.priority ? 1 : -1;
        }
    }

    /**
     * Posted by loadAd on the main handler. If the block's request is still pending, it removes it
     * and reports 2003; if a result has already removed it, it only logs.
     */
    class TimeoutTask implements Runnable {
        String blockId;

        TimeoutTask(String blockId) {
            this.blockId = blockId;
        }

        @Override
        public void run() {
            synchronized (lock) {
                final ValueHolder<InterstitialAdListener>  holder = pendingRequests.get(blockId);
                if (holder != null) {
                    Logger.debug("LYLAds-InsertAdStrategy", "请求超时，回调超时失败回调...");
                    pendingRequests.remove(blockId);
                    if (holder.value != null) {
                        MainThreadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                holder.value.onAdError(2003, "Request timeout!");
                            }
                        });
                    }
                } else {
                    Logger.debug("LYLAds-InsertAdStrategy", "请求超时，但是已返回请求结果，忽略");
                }
            }
        }
    }

    /**
     * Wraps one platform's ad slot: it copies its settings from adInfo, drives loads and shows
     * through PlatformConfig, and turns platform callbacks into AdEvents for the manager.
     */
    class PlatformWrapper implements PlatformAdCallback {

        private String appId;

        private String placementId;

        private String platformName;

        private String platformId;

        private String platformKey;

        /**
         * Compared by PriorityComparator, where the lower value is preferred.
         */
        private int priority;

        /**
         * Impression cap checked against ImpressionCounter; 0 or less means no cap.
         */
        private int impressionLimit;

        /**
         * Relative share of this wrapper in pickWeighted.
         */
        private int weight;

        // Unused
        private int rank;

        private double ecpm;

        /**
         * Decides whether chooseWrapper and preloadBlock treat this wrapper as prior, and selects
         * its impression-counter key.
         */
        private boolean prior;

        private PlatformConfig platformConfig;

        /**
         * Overwritten by every loadAd and showAdNow call, so it holds the block used most
         * recently.
         */
        private String blockId;

        private AdEventListener eventListener;

        private PlatformAdInfo adInfo;

        /**
         * Starts at 0, so isLoadExpired is true before the first request.
         */
        private long lastRequestTime;

        PlatformWrapper(String blockId, PlatformAdInfo adInfo, AdEventListener listener) {
            this.blockId = blockId;
            this.adInfo = adInfo;
            eventListener = listener;

            this.appId = adInfo.getAppId();
            this.placementId = adInfo.getPlacementId();
            this.platformName = adInfo.getPlatformName();
            this.platformKey = adInfo.getPlatformKey();
            this.priority = adInfo.getPriority();
            this.impressionLimit = adInfo.getImpressionLimit();
            this.weight = adInfo.getWeight();
            this.rank = adInfo.getRank();
            this.platformId = adInfo.getPlatformId();
            this.ecpm = adInfo.getEcpm();
            this.prior = adInfo.isPrior();
        }

        public void setPlatformConfig(PlatformConfig config) {
            platformConfig = config;
        }

        /**
         * Asks the platform to load unless a load for this block is in flight and under 180 s old
         * (state 1), or an ad is already cached (state 2), which is reported as ready. Example:
         * state 1 with a request 60 s ago returns early, while 200 s ago it loads again.
         */
        public void loadAd(final Activity activity, String blockId, String placementId) {
            this.blockId = blockId;

            if (platformConfig != null) {
                // state 1: still loading, state 2: cached ad ready
                int state =  platformConfig.getCacheState(blockId);
                if (state == 1 && !isLoadExpired()) {
                    Logger.debug("LYLAds-InsertAdStrategy", String.format("广告源(%s)上一次加载尚未结束，继续等待...", platformId));
                    return;
                }

                if (state == 2) {
                    onCacheReady(blockId);
                    return;
                }

                // Set just before the request so that later calls can tell whether this load has
                // expired.
                lastRequestTime = System.currentTimeMillis();
                platformConfig.loadAd(activity, appId, platformKey, placementId, blockId, this);
            } else {
                String errorMsg = String.format("AD platform %s's instance is null.", platformName);
                Logger.info("LYLAds-InsertAdStrategy", errorMsg);
                onAdFailed(blockId, 4002, errorMsg);
            }
        }

        /**
         * Ready means a platform config is set and it reports cache state 2 for the block.
         */
        public boolean isReady(String blockId) {
            return platformConfig != null && platformConfig.getCacheState(blockId) == 2;
        }

        boolean isLoadExpired() {
            return (System.currentTimeMillis() - lastRequestTime) >= 180000L;
        }

        int getWeight() {
            return weight;
        }

        /**
         * Calls the platform's show on the main thread; without a platform config it reports 1002,
         * which onAdFailed maps to a show failure.
         */
        public void showAdNow(final Activity activity, final String blockId) {
            this.blockId = blockId;
            if (platformConfig != null) {
                MainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        platformConfig.showAd(activity, platformKey, blockId);
                    }
                });
            } else {
                onAdFailed(blockId, 1002, "Platform instance is null.");
            }
        }

        @Override
        public void onCacheReady(String blockId) {
            Logger.debug("LYLAds-InsertAdStrategy", "onCacheReady:" + blockId);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(blockId, 11, platformId));
            }
        }

        @Override
        public void onAdClick(String blockId) {
            Logger.debug("LYLAds-InsertAdStrategy", "onAdClick:" + blockId);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(blockId, 30, platformId));
            }
        }

        @Override
        public void onAdShow(String blockId, String token) {
            // Counts the impression both per block and under the priorityKey that hasReachedLimit
            // and the selection filters read.
            Logger.debug("LYLAds-InsertAdStrategy", "onAdShow:" + blockId + ", PlatformId : " + platformId);
            // 展示计次
            ImpressionCounter.incrementCount(blockId);
            ImpressionCounter.incrementCount(priorityKey(platformId, prior));
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(blockId, 20, platformId));
            }
        }

        /**
         * Code 1002 is reported as a display failure (event 21) and every other code as a load
         * failure (event 12).
         */
        @Override
        public void onAdFailed(String blockId, int code, String message) {
            Logger.warn("LYLAds-InsertAdStrategy", "onAdFailed:" + blockId + "   " + code + "   " + message);
            if (code == 1002) {
                Logger.info("mz_mob_tag", "Show error: p=" + platformName + ", reason:" + message);
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(blockId, 21, platformId, 1002, message));
                }
            } else {
                if (eventListener != null) {
                    eventListener.onEvent(new AdEvent(blockId, 12, platformId, code, message));
                }
            }
        }

        /**
         * Becomes event 22, which makes the manager refresh the config and tell the listener the
         * ad closed.
         */
        @Override
        public void onAdClose(String blockId) {
            Logger.debug("LYLAds-InsertAdStrategy", "onAdClose:" + blockId);
            if (eventListener != null) {
                eventListener.onEvent(new AdEvent(blockId, 22, platformId));
            }
        }
    }
}
