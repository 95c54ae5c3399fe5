/*
 * Process-wide registry that keeps one GCache per name. getGCache creates a cache on the first
 * request for a name and returns that same instance afterwards. The config passed on later calls
 * for an existing name is ignored.
 */
package com.evvatro.framework.insight.plugin.onecache.gcache;

import com.google.common.collect.Maps;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.CacheConfig;

import java.util.Map;

public class GCacheFactory {

    private static GCacheFactory gcacheFactory = new GCacheFactory();

    private Map<String, GCache<?>> cacheMap = Maps.newConcurrentMap();

    private <T> GCache<T> getGCache(String name) {
        // Unchecked cast: callers must use the same T the cache was created with.
        return (GCache<T>) cacheMap.get(name);
    }

    public <T> GCache<T> getGCache(String name, CacheConfig<T> config) {
        if (cacheMap.containsKey(name)) {
            return getGCache(name);
        } else {
            synchronized (cacheMap) {
                // Checked again under the lock so two threads that both missed do not each build a
                // cache; the second thread gets the first thread's instance.
                if (cacheMap.containsKey(name)) {
                    return getGCache(name);
                } else {
                    GCache<T> gcache = new GCache<>(name, config);
                    cacheMap.put(name, gcache);
                    return gcache;
                }
            }
        }

    }

    public static GCacheFactory get() {
        return gcacheFactory;
    }
}
