/*
 * Exposes a Redis bit string stored under one cache key. Each method builds a read or write
 * command context that names the Redis command, then runs an anonymous RCacheCommand whose
 * doExecute issues that command on getRedisKey() through getRedisClient(). setBit also records a
 * value size of 1 in its context.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.distribute;

import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;

public final class RBit  extends AbstractRCache<String> {

    public RBit(String cacheName) {
        this(cacheName, null);
    }

    public RBit(String cacheName, Integer redisValueMaxSize) {
        // Passes "RBIT" as the cache prefix; the one-argument constructor supplies a null
        // redisValueMaxSize.
        super(cacheName, "RBIT", redisValueMaxSize);
    }

    public Long bitCount() {
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("bitcount")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                // BITCOUNT counts the set bits in the whole string and returns 0 when the key does
                // not exist.
                return getRedisClient().bitcount(getRedisKey());
            }
        }.execute(context);
    }

    public boolean getBit(final long offset) {
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("getbit")
                .build();
        return new RCacheCommand<Boolean>(this) {
            public Boolean doExecute(RCacheCommandContext ctx) {
                // GETBIT reads an offset past the end, or on a missing key, as 0, so this returns
                // false there.
                return getRedisClient().getbit(getRedisKey(), offset);
            }
        }.execute(context).booleanValue();
    }

    public void setBit(final long offset, final boolean value) {
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(1)
                .setCommandType("setbit")
                .build();
        new RCacheCommand<String>(this) {
            public String doExecute(RCacheCommandContext ctx) {
                // SETBIT pads the string with zero bits as needed to reach offset; the reply is
                // dropped and a fixed "OK" is returned.
                getRedisClient().setbit(getRedisKey(), offset, value);
                return "OK";
            }
        }.execute(context);
    }

}
