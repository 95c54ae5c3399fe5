/*
 * Shared base of DataLoader and DataPutter that hands subclasses the process-wide RCacheFactory
 * and GCacheFactory singletons.
 */
package com.evvatro.framework.insight.plugin.onecache;

import com.evvatro.framework.insight.plugin.onecache.gcache.GCacheFactory;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheFactory;

public abstract class DataOperator<T> {

    protected RCacheFactory getRCacheFactory() {
        return RCacheFactory.get();
    }

    protected GCacheFactory getGCacheFactory() {
        return GCacheFactory.get();
    }
}
