/*
 * Mutable holder of settings for a Guava cache whose values are wrapped in Optional, which
 * GuavaCacheFactory reads when it builds a cache. A null field, or a Boolean flag that is not
 * TRUE, leaves Guava's default in place, and each Time value is applied only when TTLUtils accepts
 * it. The factory copies these settings into the builder when the cache is built, so later setter
 * calls affect only caches built afterwards. The DataLoader is the one setting read again on each
 * load.
 */
package com.evvatro.framework.insight.plugin.onecache.gcache.guava;

import com.google.common.cache.RemovalListener;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.DataLoader;
import com.evvatro.framework.insight.plugin.onecache.DataPutter;

/**
 * 二级缓存的配置信息
 *
 * @param <T>
 */
public class CacheConfig<T> {

	/**
	 * 配置项concurrencyLevel
	 */
	private Integer concurrencyLevel;
	/**
	 * 配置项expireAfterWrite
	 */
	private Time expireAfterWrite;
	/**
	 * 配置项expireAfterAccess
	 */
	private Time expireAfterAccess;
	/**
	 * 配置项refreshAfterWrite
	 */
	private Time refreshAfterWrite;
	/**
	 * 配置项initialCapacity
	 */
	private Integer initialCapacity;
	/**
	 * 配置项maximumSize
	 */
	private Integer maxSize;
	/**
	 * 配置项maximumWeight
	 */
	private Weighter<T> maxWeight;
	/**
	 * 配置项weakKeys
	 */
	private Boolean weakKeys;
	/**
	 * 配置项weakValues
	 */
	private Boolean weakValues;
	/**
	 * 配置项softValues
	 */
	private Boolean softValues;
	/**
	 * 配置项recordStats
	 */
	private Boolean recordStats;
	/**
	 * 缓存移除监听器
	 */
	private RemovalListener<String, T> removalListener;

	/**
	 * 回源接口
	 */
	private DataLoader<T> dataLoader;

	private DataPutter<T> dataPutter;

	public Integer getConcurrencyLevel() {
		return concurrencyLevel;
	}

	public void setConcurrencyLevel(Integer concurrencyLevel) {
		this.concurrencyLevel = concurrencyLevel;
	}

	public Time getExpireAfterWrite() {
		return expireAfterWrite;
	}

	public void setExpireAfterWrite(Time expireAfterWrite) {
		this.expireAfterWrite = expireAfterWrite;
	}

	public Time getExpireAfterAccess() {
		return expireAfterAccess;
	}

	public void setExpireAfterAccess(Time expireAfterAccess) {
		this.expireAfterAccess = expireAfterAccess;
	}

	public Time getRefreshAfterWrite() {
		return refreshAfterWrite;
	}

	/**
	 * This is honoured only by the loading builder, because Guava's plain build() rejects a
	 * builder that has refreshAfterWrite set.
	 */
	public void setRefreshAfterWrite(Time refreshAfterWrite) {
		this.refreshAfterWrite = refreshAfterWrite;
	}

	public Integer getInitialCapacity() {
		return initialCapacity;
	}

	public void setInitialCapacity(Integer initialCapacity) {
		this.initialCapacity = initialCapacity;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	/**
	 * Do not combine this with maxWeight, because Guava accepts only one of maximumSize and
	 * maximumWeight and fails with IllegalStateException on the second.
	 */
	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public Weighter<T> getMaxWeight() {
		return maxWeight;
	}

	/**
	 * The same Weighter object supplies both the total weight limit and the weight of each entry.
	 */
	public void setMaxWeight(Weighter<T> maxWeight) {
		this.maxWeight = maxWeight;
	}

	public Boolean getWeakKeys() {
		return weakKeys;
	}

	public void setWeakKeys(Boolean weakKeys) {
		this.weakKeys = weakKeys;
	}

	public Boolean getWeakValues() {
		return weakValues;
	}

	public void setWeakValues(Boolean weakValues) {
		this.weakValues = weakValues;
	}

	public Boolean getSoftValues() {
		return softValues;
	}

	/**
	 * Do not set this TRUE together with weakValues, because Guava allows only one reference
	 * strength for values and rejects the second with IllegalStateException.
	 */
	public void setSoftValues(Boolean softValues) {
		this.softValues = softValues;
	}

	public Boolean getRecordStats() {
		return recordStats;
	}

	public void setRecordStats(Boolean recordStats) {
		this.recordStats = recordStats;
	}

	public RemovalListener<String, T> getRemovalListener() {
		return removalListener;
	}

	public void setRemovalListener(RemovalListener<String, T> removalListener) {
		this.removalListener = removalListener;
	}

	public DataLoader<T> getDataLoader() {
		return dataLoader;
	}

	/**
	 * Only newGuavaLoadingCache uses this, and it fetches the loader from the config on every
	 * miss, so replacing it here also changes loading for caches already built from this config.
	 */
	public void setDataLoader(DataLoader<T> dataLoader) {
		this.dataLoader = dataLoader;
	}

	public DataPutter<T> getDataPutter() {
		return dataPutter;
	}

	public void setDataPutter(DataPutter<T> dataPutter) {
		this.dataPutter = dataPutter;
	}
}
