package com.evvatro.framework.insight.plugin.onecache.gcache.guava;

import com.google.common.base.Optional;
import com.google.common.cache.Weigher;

/**
 * 权重
 * 
 *
 * @param <T>
 */
public abstract class Weighter<T> implements Weigher<String, Optional<T>> {

	/**
	 * Passed to CacheBuilder.maximumWeight. It must be non-null and not negative once the cache is
	 * built.
	 */
	private Long maxWeight;

	/**
	 * Instantiates a new weighter.
	 *
	 * @param maxWeight
	 *            the max weight
	 */
	public Weighter(Long maxWeight) {
		this.maxWeight = maxWeight;
	}

	/**
	 * Gets the max weight.
	 *
	 * @return the max weight
	 */
	public Long getMaxWeight() {
		return maxWeight;
	}

	/**
	 * Sets the max weight.
	 *
	 * @param maxWeight
	 *            the new max weight
	 */
	public void setMaxWeight(Long maxWeight) {
		this.maxWeight = maxWeight;
	}

	/**
	 * Weigh.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return the int
	 */
	@Override
	public final int weigh(String key, Optional<T> value) {
		// Subclasses only receive present values. An absent Optional, which is a null load result,
		// weighs nothing.
		return value.isPresent() ? weigh(key, value.get()) : 0;
	}

	/**
	 * Weigh.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return the int
	 */
	public abstract int weigh(String key, T value);

}
