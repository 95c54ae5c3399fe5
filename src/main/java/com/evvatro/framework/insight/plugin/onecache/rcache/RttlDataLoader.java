/*
 * Data loader that also carries a Time TTL; the TTL must be non-null only when autoSaveAfterLoad
 * is true and may otherwise be null.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.google.common.base.Preconditions;
import com.evvatro.commons.datetime.Time;

public abstract class RttlDataLoader<T> extends RDataLoader<T> {

    private Time ttl;

    public RttlDataLoader(boolean autoSaveAfterLoad, Time ttl) {
        super(autoSaveAfterLoad);
        if (autoSaveAfterLoad) {
            Preconditions.checkNotNull(ttl, "ttl must not be null");
        }
        this.ttl = ttl;
    }

    public Time getTtl() {
        return ttl;
    }
}
