/*
 * Builds String-keyed Guava caches whose values are wrapped in Optional, taking their settings
 * from a CacheConfig. Both public builders run populateConfigs, which turns each present setting
 * into the matching CacheBuilder call. newGuavaCache then builds a plain cache, while
 * newGuavaLoadingCache attaches a CacheLoader that asks the config's DataLoader for the value on a
 * miss. The Optional wrapper lets a null result be stored, since Guava caches do not accept null
 * values. get() hands out one shared instance.
 */
package com.evvatro.framework.insight.plugin.onecache.gcache.guava;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.DataLoader;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.onecache.common.TTLUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 二级缓存的实现guava cache的工厂
 *
 */
public class GuavaCacheFactory {

	/**
	 * The instance is created eagerly when the class loads, so get() needs no locking.
	 */
	private static GuavaCacheFactory guavaCacheFactory = new GuavaCacheFactory();

    private final static Logger LOG = LoggerFactory.getLogger(GuavaCacheFactory.class);

	/**
	 * 根据配置，获取一个缓存实例
	 *
	 * @param config
	 *            缓存配置
	 * @return 生成的缓存实例
	 */
	public <T> Cache<String, Optional<T>> newGuavaCache(CacheConfig<T> config) {

		// 按配置设置容量、过期等策略
		CacheBuilder<Object, Object> cacheBuilder = populateConfigs(config);

		// Guava rejects build() without a loader when refreshAfterWrite was set, so a config with
		// a valid refreshAfterWrite must use newGuavaLoadingCache instead.
		return cacheBuilder.build();
	}

	/**
	 * 根据配置，获取一个loading缓存实例
	 *
	 * @param name
	 * @param config
	 *            缓存配置
	 * @return 生成的缓存实例
	 */
	public <T> LoadingCache<String, Optional<T>> newGuavaLoadingCache(String name, final CacheConfig<T> config) {
		CacheBuilder<Object, Object> cacheBuilder = populateConfigs(config);

		// 未命中时通过配置的回源接口加载数据
		return cacheBuilder.build(new CacheLoader<String, Optional<T>>() {
			@Override
			public Optional<T> load(String key) throws Exception {
				// The loader is looked up on every miss rather than once, so a DataLoader set
				// after the cache is built is still used.
				DataLoader<T> dataLoader = config.getDataLoader();
				T value = null;
				try {
					// Any exception, including a NullPointerException when no DataLoader is
					// configured, is logged with the key and rethrown as OneCacheException, and
					// Guava stores nothing for that key.
					value = dataLoader.load(key);
				}catch (Exception ex){
					LOG.error(String.format("load(key): erros when loading data by key[%s]", key), ex);
					throw new OneCacheException(String.format("load(key): erros when loading data by key[%s]", key), ex);
				}
				// A null result becomes an absent Optional and is cached like any other value, so
				// repeated reads of a missing key do not reach the loader again until the entry
				// expires or is evicted.
				return Optional.fromNullable(value);
			}
		});
	}

	private <T> CacheBuilder<Object, Object> populateConfigs(CacheConfig<T> config) {
		// Each setting is applied only when it is present, so an empty config keeps every Guava
		// default.
		CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();
		Integer concurrencyLevel = config.getConcurrencyLevel();
		if (concurrencyLevel != null) {
			cacheBuilder.concurrencyLevel(concurrencyLevel);
		}
		// 缓存的写过期，写入后经过固定时间即过期
		Time expireAfterWrite = config.getExpireAfterWrite();
		// A TTL is passed to Guava only when TTLUtils.isValidTTL accepts it; otherwise that expiry
		// stays unset.
		if (TTLUtils.isValidTTL(expireAfterWrite)) {
			cacheBuilder.expireAfterWrite(expireAfterWrite.getDuration(), expireAfterWrite.getUnit());
		}

		// 缓存的访问过期，指定多长时间没有访问数据，自动回收
		Time expireAfterAccess = config.getExpireAfterAccess();
		if (TTLUtils.isValidTTL(expireAfterAccess)) {
			cacheBuilder.expireAfterAccess(expireAfterAccess.getDuration(), expireAfterAccess.getUnit());
		}
		// 缓存的刷新
		Time refreshAfterWrite = config.getRefreshAfterWrite();
		if (TTLUtils.isValidTTL(refreshAfterWrite)) {
			cacheBuilder.refreshAfterWrite(refreshAfterWrite.getDuration(), refreshAfterWrite.getUnit());
		}
		// 缓存的初始容量
		Integer initialCapacity = config.getInitialCapacity();
		if (initialCapacity != null) {
			cacheBuilder.initialCapacity(initialCapacity);
		}
		// 缓存的容量的限制，指定缓存最大能放多少个，超过后按策略删除一些数据
		Integer maxSize = config.getMaxSize();
		if (maxSize != null) {
			cacheBuilder.maximumSize(maxSize);
		}
		// 缓存的容量权重的限制，超过最大权重后按策略删除一些数据
		Weighter<T> maxWeight = config.getMaxWeight();
		// Setting both maxSize and maxWeight makes this branch fail with IllegalStateException,
		// because maximumSize was already applied above.
		if (maxWeight != null) {
			// getMaxWeight() is unboxed to long here, so a Weighter holding a null limit throws
			// NullPointerException.
			cacheBuilder.maximumWeight(maxWeight.getMaxWeight());
			cacheBuilder.weigher(maxWeight);
		}
		Boolean weakKeys = config.getWeakKeys();
		if (Boolean.TRUE.equals(weakKeys)) {
			cacheBuilder.weakKeys();
		}
		Boolean weakValues = config.getWeakValues();
		if (Boolean.TRUE.equals(weakValues)) {
			cacheBuilder.weakValues();
		}
		Boolean softValues = config.getSoftValues();
		// If weakValues was also TRUE, Guava has already fixed the value strength and this call
		// fails with IllegalStateException.
		if (Boolean.TRUE.equals(softValues)) {
			cacheBuilder.softValues();
		}
		Boolean recordStats = config.getRecordStats();
		if (Boolean.TRUE.equals(recordStats)) {
			cacheBuilder.recordStats();
		}
		final RemovalListener<String, T> removalListener = config.getRemovalListener();
		if (removalListener != null) {
			// Guava calls the listener on the thread doing cache operations, so a slow listener
			// delays those operations. The listener gets the value itself, not the Optional the
			// cache holds: null for a null load or a collected value.
			cacheBuilder.removalListener(new RemovalListener<String, Optional<T>>() {
				@Override
				public void onRemoval(RemovalNotification<String, Optional<T>> notification) {
					Optional<T> value = notification.getValue();
					removalListener.onRemoval(RemovalNotification.create(notification.getKey(),
							value == null ? null : value.orNull(), notification.getCause()));
				}
			});
		}
		return cacheBuilder;
	}

	/**
	 * 二级缓存工厂方法
	 *
	 * @return 获取到的二级缓存工厂实例
	 */
	public static GuavaCacheFactory get() {
		return guavaCacheFactory;
	}

}
