/*
 * Lazily created singleton that maps supplier class keys to native ad adapter classes and builds a
 * NativeAdPlatform for each request. The constructor drops keys whose class fails to load and
 * keeps the rest as a comma-joined list. Unlike PlatformFactory it caches no adapters, so each
 * createNativeAd call loads, instantiates and initializes a new one.
 */
package com.meizu.comm.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UnifiedNativeAdFactory {
    private static volatile UnifiedNativeAdFactory instance;
    private HashMap<String, String> classNames;
    private ClassLoader classLoader;
    private final String supplierNames;

    private UnifiedNativeAdFactory() {
        classNames = new HashMap<>();
        classNames.put("GDT", GdtNativePlatform.class.getName());
        classNames.put("Baidu", BaiduNativePlatform.class.getName());
        classNames.put("Toutiao", ToutiaoNativePlatform.class.getName());
        classLoader = this.getClass().getClassLoader();
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> entryIterator = classNames.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            String classKey = entry.getKey();
            // Removing through the iterator keeps unloadable keys out of later lookups; list order
            // follows HashMap iteration.
            if (!isClassAvailable(classKey)) {
                entryIterator.remove();
            } else {
                sb.append(classKey).append(",");
            }
        }
        int len = sb.length();
        if (len > 0) {
            // Drops the trailing comma; with no loadable class the list is empty.
            sb.setLength(len - 1);
        }
        supplierNames = sb.toString();
        Logger.debug("UnifiedNativeAd : " + supplierNames);
    }

    public static UnifiedNativeAdFactory getInstance() {
        if (instance == null) {
            synchronized (UnifiedNativeAdFactory.class) {
                if (instance == null) {
                    instance = new UnifiedNativeAdFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Any Throwable, including a linkage error from a missing supplier SDK, counts as unavailable.
     */
    private boolean isClassAvailable(String classKey) {
        if (classNames.containsKey(classKey)) {
            try {
                Class clazz = classLoader.loadClass(classNames.get(classKey));
                if (clazz != null) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public String getAvailableNames() {
        return supplierNames;
    }

    /**
     * Returns null for a null adInfo, an unknown key, an object that is not a NativeAdPlatform, an
     * adapter that is unsupported or not ready, or any exception during loading or construction.
     */
    public NativeAdPlatform createNativeAd(PlatformAdInfo adInfo) {
        if (adInfo != null) {
            String classKey = adInfo.getClassKey();
            // A version above 1 looks up a suffixed key, so key K with version 2 becomes K_V2;
            // only keys registered in classNames resolve.
            if (adInfo.getVersion() > 1) {
                classKey = classKey + "_V" + adInfo.getVersion();
            }
            if (classNames.containsKey(classKey)) {
                String className = classNames.get(classKey);
                Logger.debug("Class name key : " + classKey);
                Logger.debug("Class name _> : " + className);
                try {
                    Class clazz = classLoader.loadClass(className);
                    if (clazz != null) {
                        Object obj = clazz.newInstance();
                        if (obj instanceof NativeAdPlatform) {
                            NativeAdPlatform nativePlatform = (NativeAdPlatform) obj;
                            if (nativePlatform.isSupported() && nativePlatform.isReady()) {
                                nativePlatform.init(adInfo);
                                return nativePlatform;
                            }
                        } else {
                            Logger.warn("LYL_UnifiedNativeAdFactory", "Cannot convert type BaseBannerPlatform or SDK include error");
                        }
                    }
                } catch (Exception e) {
                    // Only the exception's simple class name is logged.
                    Logger.warn("LYL_UnifiedNativeAdFactory", e.getClass().getSimpleName());
                }
            }
        }
        return null;
    }
}
