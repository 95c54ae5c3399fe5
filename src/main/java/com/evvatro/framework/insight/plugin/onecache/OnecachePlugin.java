/*
 * Spring-registered plugin that checks the host framework version at startup. It then acts as a
 * facade for getting named GCache instances and the structures built by RCacheFactory. Every
 * getter delegates to the process-wide GCacheFactory or RCacheFactory singleton, so the plugin
 * holds no cache state of its own. The RCacheFactory getters come in pairs, one taking only a name
 * and one that also passes redisValueMaxSize through unchanged.
 */
package com.evvatro.framework.insight.plugin.onecache;

import com.evvatro.framework.insight.component.InsightRuntimeContext;
import com.evvatro.framework.insight.model.InsightConstants;
import com.evvatro.framework.insight.plugin.InsightPlugin;
import com.evvatro.framework.insight.plugin.onecache.gcache.GCache;
import com.evvatro.framework.insight.plugin.onecache.gcache.GCacheFactory;
import com.evvatro.framework.insight.plugin.onecache.gcache.guava.CacheConfig;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheFactory;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RList;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSet;
import com.evvatro.framework.insight.plugin.onecache.rcache.collection.RSortedSet;
import com.evvatro.framework.insight.plugin.onecache.rcache.distribute.RBit;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RBeanMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RLongMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.map.RttlMap;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RBean;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RLong;
import com.evvatro.framework.insight.plugin.onecache.rcache.object.RString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Onecache Plugin
 */
@Component(OnecacheConsts.PLUGIN_NAME)
public class OnecachePlugin implements InsightPlugin {
    private static final Logger LOG = LoggerFactory.getLogger(OnecachePlugin.class);

    @Override
    public int getVersion() {
        // Reports OnecacheConsts.ONECACHE_VERSION.
        return OnecacheConsts.ONECACHE_VERSION;
    }

    @Override
    public void afterPluginLoad(InsightRuntimeContext context) {
        LOG.info("OnecachePlugin loaded");
    }

    @Override
    public void insightReady(InsightRuntimeContext context) {
        // Refuses to start on framework versions below 140: 139 throws, while 140 or above logs
        // and continues. The exception is unchecked and propagates out of insightReady.
        if (InsightConstants.INSIGHT_VERSION < 140) throw new OneCacheException("Insight version must greaterOrEqual than V1.4.0");
        LOG.info("OnecachePlugin started");
    }

    public <T> GCache<T> getGCache(String name, CacheConfig<T> config) {
        // A name already registered returns the existing cache; a different config on a later call
        // has no effect, because GCacheFactory keeps the first instance.
        return GCacheFactory.get().getGCache(name, config);
    }

    /**--------------------------------------rcache的方法---------------------------------**/

    public RBit getRBit(String name) {
        // Single-argument getters leave any size limit to RCacheFactory.
        return RCacheFactory.get().getRBit(name);
    }

    public RString getRString(String name) {
        return RCacheFactory.get().getRString(name);
    }

    public RLong getRLong(String name) {
        return RCacheFactory.get().getRLong(name);
    }

    /**
     * T is inferred at the call site; nothing here checks it against what is stored under the
     * name.
     */
    public <T> RBean<T> getRBean(String name) {
        return RCacheFactory.get().getRBean(name);
    }

    public <T> RList<T> getRList(String name) {
        return RCacheFactory.get().getRList(name);
    }

    public <T> RSet<T> getRSet(String name) {
        return RCacheFactory.get().getRSet(name);
    }

    public <T> RSortedSet<T> getRSortedSet(String name) {
        return RCacheFactory.get().getRSortedSet(name);
    }

    public RLongMap getRLongMap(String name) {
        return RCacheFactory.get().getRLongMap(name);
    }

    public <T> RBeanMap<T> getRBeanMap(String name) {
        return RCacheFactory.get().getRBeanMap(name);
    }

    public <T> RttlMap<T> getRttlMap(String name) {
        return RCacheFactory.get().getRttlMap(name);
    }

    /**
     * Overloads from here on pass the caller's redisValueMaxSize as given, null included, straight
     * to the factory.
     */
    public RBit getRBit(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRBit(name, redisValueMaxSize);
    }

    public RString getRString(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRString(name, redisValueMaxSize);
    }

    public RLong getRLong(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRLong(name, redisValueMaxSize);
    }

    public <T> RBean<T> getRBean(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRBean(name, redisValueMaxSize);
    }

    public <T> RList<T> getRList(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRList(name, redisValueMaxSize);
    }

    public <T> RSet<T> getRSet(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRSet(name, redisValueMaxSize);
    }

    public <T> RSortedSet<T> getRSortedSet(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRSortedSet(name, redisValueMaxSize);
    }

    public RLongMap getRLongMap(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRLongMap(name, redisValueMaxSize);
    }

    public <T> RBeanMap<T> getRBeanMap(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRBeanMap(name, redisValueMaxSize);
    }

    public <T> RttlMap<T> getRttlMap(String name, Integer redisValueMaxSize) {
        return RCacheFactory.get().getRttlMap(name, redisValueMaxSize);
    }

}
