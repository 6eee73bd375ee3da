package com.calnefen.rydrawing.utils;

import android.util.SparseArray;

import com.calnefen.rydrawing.base.AppGlobals;

/**
 * Class ResourceStringCache. Cache all string resources.
 */
public final class ResourceStringCache {

    private SparseArray<String> cache;
    private static volatile ResourceStringCache instance;

    private ResourceStringCache() {
        // 64 is only a starting capacity; the array grows as more ids are cached.
        cache = new SparseArray<>(64);
    }

    /**
     * Throws unless getInstance has already created the instance.
     */
    public static ResourceStringCache requireInstance() {
        if (null == instance) {
            throw new RuntimeException("You have to call initialize() first!!!");
        }
        return instance;
    }

    /**
     * Double-checked locking, which relies on the instance field being volatile.
     */
    public static ResourceStringCache getInstance() {
        if (null == instance) {
            synchronized (ResourceStringCache.class) {
                if (null == instance) {
                    instance = new ResourceStringCache();
                }
            }
        }

        return instance;
    }

    public void clear() {
        cache.clear();
    }

    /**
     * Get cached String resource.
     *
     * @param key the String resource id
     * @return the String. If not cached ever, fetch from resource, and cache it then.
     */
    public String getString(int key) {
        // Each id is fetched once and then served from the cache. After clear, the next call reads
        // it from the app context again.
        if (cache.indexOfKey(key) >= 0) {
            return cache.get(key);
        } else {
            String value = fetchString(key);
            cache.put(key, value);
            return value;
        }
    }

    public String fetchString(int key) {
        return AppGlobals.getAppContext().getString(key);
    }
}
