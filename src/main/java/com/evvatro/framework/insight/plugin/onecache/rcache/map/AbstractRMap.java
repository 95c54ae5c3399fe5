/*
 * Shared base of the map caches in this package: it only forwards name, prefix and size limit to
 * AbstractRCache and declares RMap.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;

/**
 * 缓存数据封装类
 *
 */
abstract class AbstractRMap<T> extends AbstractRCache<T> implements RMap<T> {

    AbstractRMap(String cacheName, String cachePrefix, Integer redisValueMaxSize) {
        super(cacheName, cachePrefix, redisValueMaxSize);
    }

}
