/*
 * Lazily created singleton that turns a PlatformAdInfo into an initialized AdPlatform adapter. The
 * constructor keeps only the supplier keys whose adapter class loads through this class's loader
 * and records them as a comma-joined list. createPlatform maps the supplier name to a key, then
 * either reuses an adapter cached under supplier name, app id and slot id, or loads, instantiates
 * and initializes a new one and caches it.
 */
package com.meizu.comm.core;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlatformFactory {
    private static volatile PlatformFactory instance;
    private HashMap<String, String> factoryClassNames;
    /**
     * Adapters keyed by AdKeyBuilder.build(supplier name, app id, slot id); the position id and
     * the version are not part of this key.
     */
    private HashMap<String, AdPlatform> platformCache;
    private ClassLoader classLoader;
    private final String supplierNames;

    private PlatformFactory() {
        platformCache = new HashMap<>();
        factoryClassNames = new HashMap<>();
        factoryClassNames.put("GDT", GdtPlatform.class.getName());
        factoryClassNames.put("Toutiao", ToutiaoPlatform.class.getName());
        factoryClassNames.put("Baidu", BaiduPlatform.class.getName());
        factoryClassNames.put("Sigmob", SigmobPlatform.class.getName());

        classLoader = this.getClass().getClassLoader();
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> entryIterator = factoryClassNames.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = entryIterator.next();
            String classKey = entry.getKey();
            // Removing through the iterator drops unloadable keys from the map itself, so
            // createPlatform never resolves them; with one key's class missing, the list holds the
            // other three in HashMap iteration order.
            if (!isClassAvailable(classKey)) {
                entryIterator.remove();
            } else {
                sb.append(classKey).append(",");
            }
        }
        int len = sb.length();
        if (len > 0) {
            // Trims the trailing comma; an empty builder stays the empty string.
            sb.setLength(len - 1);
        }
        supplierNames = sb.toString();
    }

    public static PlatformFactory getInstance() {
        if (instance == null) {
            synchronized (PlatformFactory.class) {
                if (instance == null) {
                    instance = new PlatformFactory();
                }
            }
        }
        return instance;
    }

    public AdPlatform createPlatform(PlatformAdInfo adInfo) {
        String key = adInfo.getSupplierName();
        String appId = adInfo.getAppId();
        String posId = adInfo.getPosId();
        String slotId = adInfo.getSlotId();
        int version = adInfo.getVersion();
        if (!TextUtils.isEmpty(key)) {
            ClassKeyParser parser = new ClassKeyParser(key);
            String classKey = parser.getKey();
            // A version above 1 looks up a suffixed key, so key K with version 2 becomes K_V2;
            // only keys present in factoryClassNames resolve to a class.
            if (version > 1) {
                classKey = classKey + "_V" + version;
            }
            String mapKey = AdKeyBuilder.build(key, appId, slotId);
            // The cache is checked before the class lookup, so a cached adapter is returned as is,
            // without init being called again with the new adInfo.
            if (platformCache.containsKey(mapKey)) {
                return platformCache.get(mapKey);
            }
            if (factoryClassNames.containsKey(classKey)) {
                String className = factoryClassNames.get(classKey);
                Class clazz;
                try {
                    clazz = classLoader.loadClass(className);
                    if (clazz != null) {
                        Object obj = clazz.newInstance();
                        if (obj instanceof AdPlatform) {
                            AdPlatform platform = (AdPlatform) obj;
                            // An adapter that is unsupported or not ready is dropped without
                            // caching, and the call falls through to return null.
                            if (platform.isSupported() &&
                                    platform.isReady()) {
                                platform.init(adInfo);
                                platformCache.put(mapKey, platform);
                                return platform;
                            }
                        }
                    }

                } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ignore) {
                }
            }
        }
        return null;
    }

    /**
     * Catches Throwable, so linkage errors from a missing supplier SDK also count as unavailable.
     */
    private boolean isClassAvailable(String classKey) {
        if (factoryClassNames.containsKey(classKey)) {
            try {
                Class clazz = classLoader.loadClass(factoryClassNames.get(classKey));
                if (clazz != null) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    public String getSupplierNames() {
        return supplierNames;
    }
}
