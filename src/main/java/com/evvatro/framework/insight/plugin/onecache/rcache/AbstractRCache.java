/*
 * Base for Redis-backed caches that each address one key through a shared JedisCluster client. The
 * constructor fixes the size limits and builds the key as appCode:cacheType:name, where appCode is
 * the zero-padded code of the context Source. The overloads that take a Source rebuild the key
 * with that Source's code, and a null Source falls back to the stored key. Each operation first
 * builds an RCacheCommandContext marked read or write with a command type, then runs its Redis
 * call in doExecute of an RCacheCommand bound to this cache. checkValueSize grades a value size
 * against the limits, and getBaseLog starts a log record.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.OnecacheConsts;
import com.evvatro.framework.insight.plugin.onecache.OnecacheContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.redis.JedisClusterFactory;
import com.evvatro.framework.insight.util.RequestIdUtil;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import redis.clients.jedis.JedisCluster;

/**
 *  redis实现
 *
 */
public abstract class AbstractRCache<T> implements RCache {

    /**
     * 缓存名称
     */
    private String name;

    /**
     * 分类，区分不同类型的业务
     */
    private String cacheType;

    /**
     * 根据分类和名称，生成的唯一key，格式为：AppCode:CacheType:Name
     */
    private String rediskey;

    /**
     * redis缓存值的最大大小
     */
    private Integer redisValueMaxSize;
    /**
     * redis缓存值的告警大小，为最大大小的3/4
     */
    private Integer redisValueWarnSize;

    /**
     * 新建一个实例，设定redis缓存的值的最大大小
     * 
     * @param name
     * @param cacheType
     * @param redisValueMaxSize
     */
    protected AbstractRCache(String name, String cacheType, Integer redisValueMaxSize) {
        this.name = name;
        this.cacheType = cacheType;
        if (redisValueMaxSize == null) {
            this.redisValueMaxSize = OnecacheContext.get().getRedisValueMaxSize();
        } else {
            this.redisValueMaxSize = redisValueMaxSize;
        }
        // The warn size is three quarters of the limit in integer arithmetic, so a limit of 1000
        // gives 750 and a limit of 10 gives 7. The product is taken in int, so limits above
        // Integer.MAX_VALUE / 3 wrap before the division.
        this.redisValueWarnSize = this.redisValueMaxSize * 3 / 4;

        // The context Source supplies the default application code. All three key parts are
        // checked before the key is joined, so a blank name or cacheType ends construction with
        // IllegalArgumentException.
        String appCode = getAppCode(OnecacheContext.get().getSource());
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(cacheType), "cacheType must not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(appCode), "appCode must not be blank");
        this.rediskey = createRediskey(appCode, name, cacheType);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isExists() {
        // Passing null selects the key fixed in the constructor.
        return isExists(null);
    }

    public boolean isExists(final Source source) {
      
        RCacheCommandContext context = new RCacheCommandContextBuilder().isRead().setCommandType("exists").build();
        return new RCacheCommand<Boolean>(this) {

            @Override
            public Boolean doExecute(RCacheCommandContext ctx) {
                ctx.setKey(getRedisKey(source));
                return getRedisClient().exists(getRedisKey(source));
            }

        }.execute(context);

    }

    @Override
    public boolean expire(Time ttl) {
        return expire(null, ttl);
    }

    public boolean expire(final Source source, final Time ttl) {
        Preconditions.checkNotNull(ttl, "ttl must not be null");
        // A TTL whose toSeconds() is 0 or less is rejected with IllegalArgumentException before
        // any Redis call.
        Preconditions.checkArgument(ttl.toSeconds() > 0, "ttl must greaterThanOrEq 1 seconds");
        
        RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite().setCommandType("expire").setExpire(ttl.toSeconds()).build();
        return new RCacheCommand<Boolean>(this) {
            @Override
            public Boolean doExecute(RCacheCommandContext ctx) {
                String key = getRedisKey(source);
                ctx.setKey(key);
                // The seconds are narrowed to int for the Jedis call.
                int expireTime = (int) ttl.toSeconds();
                long result = getRedisClient().expire(key, expireTime);
                // Redis EXPIRE answers 1 when the timeout was set and 0 when the key does not
                // exist, so false means the key was absent.
                return result > 0;
            }
        }.execute(context);
    }

    @Override
    public Time remainTimeToLive() {
        RCacheCommandContext context = new RCacheCommandContextBuilder().isRead().setCommandType("ttl").build();

        return new RCacheCommand<Time>(this) {

            @Override
            public Time doExecute(RCacheCommandContext ctx) {
                Long seconds = getRedisClient().ttl(getRedisKey());
                // Redis TTL answers -2 for a missing key and -1 for a key without an expiry, and
                // both become null, so a null result does not tell the two apart.
                if (seconds != null && seconds >= 0) {
                    return Time.seconds(seconds);
                }
                return null;
            }

        }.execute(context);

    }
    
    @Override
    public boolean delete() {
        RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite().setValueSize(LengthUtils.getLength(getRedisKey())).setCommandType("del").build();
        return new RCacheCommand<Boolean>(this) {

            @Override
            public Boolean doExecute(RCacheCommandContext ctx) {
                Long result = getRedisClient().del(getRedisKey());
                // DEL answers the number of keys it removed, so deleting an absent key returns
                // false.
                return result != null && result.intValue() > 0;
            }

        }.execute(context);
    }

    protected String getRedisKey() {
        return rediskey;
    }

    /**
     * For example, a Source with code 42, cacheType user and name profile give 00042:user:profile.
     */
    protected String getRedisKey(final Source source) {
        if (source == null) {
            return getRedisKey();
        }

        String appCode = getAppCode(source);
        Preconditions.checkArgument(StringUtils.isNotBlank(appCode), "appCode must not be blank");
        return createRediskey(appCode, name, cacheType);
    }

    private String createRediskey(String appCode, String name, String cacheType) {
        // The parts are joined as appCode, cacheType, name, which differs from the parameter
        // order.
        return Joiner.on(":").join(appCode, cacheType,name);
    }

    private String getAppCode(Source source) {
        // %05d pads the code with zeros to five digits, so 7 becomes 00007, and a longer code is
        // kept whole.
        return String.format("%05d", source.getCode());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getRedisKey());
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // The runtime classes must match exactly, so two different subclasses with the same key
        // are not equal. Both equality and hashCode rest on the default key alone.
        if (getClass() != other.getClass()) {
            return false;
        }
        String otherKey = getClass().cast(other).getRedisKey();
        return getRedisKey().equals(otherKey);
    }

    protected static JedisCluster getRedisClient() {
        // The method is static, so every instance uses whatever client JedisClusterFactory
        // returns.
        return JedisClusterFactory.getJedisClient();
    }

    /**
     * A null size counts as within bounds, and both bounds are exclusive. With a limit of 1000 and
     * a warn size of 750, a size of 750 gives SUCCESS, 800 gives WARN and 1001 gives NOSAVE.
     */
    protected RCacheResultType checkValueSize(Integer size) {
        if (size == null) {
            return RCacheResultType.SUCCESS;
        } else if (size > redisValueMaxSize) {
            return RCacheResultType.NOSAVE;
        } else if (size > redisValueWarnSize) {
            return RCacheResultType.WARN;
        } else {
            return RCacheResultType.SUCCESS;
        }
    }
    
    protected RCacheLog getBaseLog() {
        RCacheLog cacheLog = new RCacheLog();
        cacheLog.setProject(OnecacheContext.get().getEnv().getProjectNumber());
        cacheLog.setEnv(OnecacheContext.get().getEnv().getModuleEnv().name().toLowerCase());
        cacheLog.setAppName(OnecacheContext.get().getAppName());
        cacheLog.setCacheType(cacheType);
        // The record always carries the constructor's key, never one rebuilt for a Source.
        cacheLog.setKey(rediskey);
        cacheLog.setCurrentTimeMillis(System.currentTimeMillis());
        cacheLog.setLocalHost(OnecacheContext.get().getLocalIP());

        cacheLog.setVersion(OnecacheConsts.ONECACHE_VERSION);
        // Trace values come from a copy of the calling thread's request info, and any entry
        // missing there leaves its log field unset.
        Map<String, String> threadLocalInfo = RequestIdUtil.copyThreadLocalInfo();
        if (threadLocalInfo.containsKey("INSIGHT_REQUEST_ID")) {
            cacheLog.setInsightRequestId(threadLocalInfo.get("INSIGHT_REQUEST_ID"));
        }
        if (threadLocalInfo.containsKey("INSIGHT_DEPTH")) {
            String depth = threadLocalInfo.get("INSIGHT_DEPTH");
            if (StringUtils.isNotEmpty(depth)) {
                // Integer.valueOf throws NumberFormatException for a non-numeric depth or order,
                // and it escapes getBaseLog; empty strings are skipped before parsing.
                cacheLog.setDepth(Integer.valueOf(depth));
            }
        }
        if (threadLocalInfo.containsKey("INSIGHT_ORDER")) {
            String order = threadLocalInfo.get("INSIGHT_ORDER");
            if (StringUtils.isNotEmpty(order)) {
                cacheLog.setOrder(Integer.valueOf(order));
            }
        }
        if (threadLocalInfo.containsKey("INSIGHT_ENTRY_APP_NAME")) {
            cacheLog.setEntryAppName(threadLocalInfo.get("INSIGHT_ENTRY_APP_NAME"));
        }
        if (threadLocalInfo.containsKey("INSIGHT_ENTRY")) {
            cacheLog.setEntryName(threadLocalInfo.get("INSIGHT_ENTRY"));
        }
        if (threadLocalInfo.containsKey("INSIGHT_SIDING")) {
            cacheLog.setSidingName(threadLocalInfo.get("INSIGHT_SIDING"));
        }
        return cacheLog;

    }
}
