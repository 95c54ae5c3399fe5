/*
 * Base for the collections in this package: it passes name, type tag and max value size up to
 * AbstractRCache and requires each subclass to implement remove.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.collection;

import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;

/**
 * 类AbstractRCollection.java的实现描述：redis集合抽象类
 * @param <T>
 */
abstract class AbstractRCollection<T> extends AbstractRCache<T> implements RCollection {

    AbstractRCollection(String name,String cacheType,Integer redisValueMaxSize) {
        super(name,cacheType,redisValueMaxSize);
    }

    public abstract Long remove(T value);


}
