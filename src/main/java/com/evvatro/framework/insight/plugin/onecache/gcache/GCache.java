/*
 * Named wrapper around a Guava cache that stores values as Optional, so that a miss can itself be
 * cached, and hides that wrapping from callers. When the config has a DataLoader, the backing
 * cache is a LoadingCache, and get, getAll and refresh load missing keys. Otherwise those methods
 * fall back to lookups that return only entries already cached. Writes may first go through a
 * DataPutter to another store and then into the local cache. Absent values come back as null or
 * are dropped from result maps.
 */
package com.evvatro.framework.insight.plugin.onecache.gcache;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.evvatro.framework.insight.plugin.onecache.DataLoader;
import com.evvatro.framework.insight.plugin.onecache.DataPutter;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.CacheConfig;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.GuavaCacheFactory;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装Guava Cache
 */
public class GCache<T> {

    private static final Logger LOG = LoggerFactory.getLogger(GCache.class);

    private String name;
    /**
     * Optional values because Guava caches reject null; an absent Optional records that a key was
     * looked up and had no value.
     */
    private Cache<String, Optional<T>> guavaCache;

    /**
     * Default putter from the config, possibly null; used by put(key, value) and putAll(map).
     */
    private DataPutter<T> dataPutter;

    GCache(String name, CacheConfig<T> config) {
        this.name = name;

        this.dataPutter = config.getDataPutter();
        if (dataPutter != null) {
            // Back-link so the putter can reach this cache through getGcache; DataPutter.put
            // clears that per-thread slot, which is why the three-argument put sets it again on
            // each write.
            dataPutter.setGcache(this);
        }

        DataLoader<T> dataLoader = config.getDataLoader();
        if (dataLoader != null) {
            // A loader in the config selects the loading variant; the instanceof checks in get,
            // getAll and refresh rely on this choice.
            guavaCache = GuavaCacheFactory.get().newGuavaLoadingCache(name, config);
        } else {
            guavaCache = GuavaCacheFactory.get().newGuavaCache(config);
        }
    }

    /**
     * 获取缓存值
     *
     * @see <p>可能阻塞，并且如果返回null,会被缓存起来。</p>
     */
    public T get(String key) {
        try {
            T value;
            if (guavaCache instanceof LoadingCache) {
                Optional<T> v = ((LoadingCache<String, Optional<T>>) guavaCache).get(key);
                // An absent result stays cached, so later gets return null without reloading until
                // the entry is removed or evicted.
                if (v == null || !v.isPresent()) {
                    return null;
                }
                value = v.get();
            } else {
                // Plain cache: nothing is loaded, and a miss returns null.
                value = this.getIfPresent(key);
            }
            return value;

        } catch (Exception e) {
            LOG.error("exception threw when get value for key:" + key, e);
            throw new OneCacheException("exception threw when get value for key:" + key, e);
        }
    }

    /**
     * 获取缓存值
     */
    public T getIfPresent(String key) {
        Optional<T> value = guavaCache.getIfPresent(key);
        if (value == null || !value.isPresent()) {
            return null;
        }
        return value.get();
    }

    /**
     * 采用给定loader加载数据并存到缓存
     *
     * @see <p>可能阻塞，并且如果返回null,会被缓存起来。</p>
     */
    public T get(String key, final DataLoader<T> valueLoader) {
        try {
            // Must come before the Guava call, because the loader reads its key from this thread's
            // slot and Guava's Cache.get with a Callable runs the loader on the calling thread.
            // When the key is already cached, the loader is not called.
            valueLoader.setKey(key);
            Optional<T> value = guavaCache.get(key, valueLoader);

            if (!value.isPresent()) {
                return null;
            }

            return value.get();

        } catch (ExecutionException e) {
            LOG.error("exception threw when get value for key:" + key, e);
            throw new OneCacheException("exception threw when get value for key:" + key, e);
        }
    }

    public ImmutableMap<String, T> getAllPresent(Iterable<?> keys) {
        // Only keys already in the cache are returned, and absent entries are then dropped.
        ImmutableMap<String, Optional<T>> data = guavaCache.getAllPresent(keys);
        return handleOptionalValues(data);
    }

    /**
     * 批量获取数据，LoadingCache会加载缺失数据并存到缓存
     *
     * @see <p>可能阻塞，如果某些数据没有，则也会被缓存起来。</p>
     */
    public ImmutableMap<String, T> getAll(Iterable<String> keys) throws ExecutionException {
        if (guavaCache instanceof LoadingCache) {
            // Missing keys load through the cache's own loader; keys whose load gave an absent
            // value are left out of the result.
            ImmutableMap<String, Optional<T>> map = ((LoadingCache<String, Optional<T>>) guavaCache).getAll(keys);
            return handleOptionalValues(map);
        } else {
            return getAllPresent(keys);
        }
    }

    public void put(String key, T value) {
        put(key, value, dataPutter);
    }

    public void putAll(Map<String, T> map) {
        for (Map.Entry<String, T> e : map.entrySet()) {
            String key = e.getKey();
            T value = e.getValue();
            if (value != null) {
                put(key, value);
            }
        }
    }

    /**
     * 通过指定的dataPutter，把缓存放入存储引擎
     */
    public void put(String key, T value, DataPutter<T> dataPutter) {
        // Null values are ignored, and Optional.of would throw on null.
        if (value == null) {
            return;
        }
        if (dataPutter != null) {
            // Set again on every call because DataPutter.put clears its per-thread cache reference
            // once it finishes.
            dataPutter.setGcache(this);
            dataPutter.put(key, value);

            // Stored locally only after the putter returns, so if doPut throws the local cache is
            // not updated.
            if (dataPutter.isAutoSavedToLocal()) {
                guavaCache.put(key, Optional.of(value));
            }

        } else {
            // With no putter, the value goes only into the local cache.
            guavaCache.put(key, Optional.of(value));
        }
    }

    /**
     * 通过指定的dataPutter，把缓存批量放入存储引擎
     */
    public void putAll(Map<String, T> map, DataPutter<T> dataPutter) {
        for (Map.Entry<String, T> entry : map.entrySet()) {
            String key = entry.getKey();
            T value = entry.getValue();
            if (value != null) {
                this.put(key, value, dataPutter);
            }
        }
    }

    public void remove(String key) {
        // Invalidates the local entry only; the store behind a DataPutter is not touched.
        guavaCache.invalidate(key);
    }

    public void remove(Iterable<String> keys) {
        guavaCache.invalidateAll(keys);
    }

    public void removeAll() {
        guavaCache.invalidateAll();
    }

    public void refresh(String key) {
        // Plain caches have no loader, so refresh does nothing for them.
        if (guavaCache instanceof LoadingCache) {
            ((LoadingCache<String, Optional<T>>) guavaCache).refresh(key);
        }
    }

    /*
    * 解包Optional值，剔除不存在的值
    * */
    private ImmutableMap<String, T> handleOptionalValues(ImmutableMap<String, Optional<T>> data) {

        // Example: {a: Optional.of(1), b: absent} becomes {a: 1}.
        Map<String, T> map = Maps.newHashMapWithExpectedSize(data.size());

        for (Map.Entry<String, Optional<T>> entry : data.entrySet()) {
            String key = entry.getKey();
            Optional<T> value = entry.getValue();

            if (value.isPresent()) {
                map.put(key, value.get());
            }
        }
        return ImmutableMap.copyOf(map);
    }

    public String getName() {
        return name;
    }

}
