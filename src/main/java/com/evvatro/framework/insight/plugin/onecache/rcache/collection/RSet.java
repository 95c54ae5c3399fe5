/*
 * Wraps one Redis set under the key from getRedisKey, storing each member as SerializeUtils bytes.
 * Every operation builds an RCacheCommandContext marked read or write with a command name and, for
 * writes, the serialized size. It then runs an anonymous RCacheCommand whose doExecute calls the
 * matching Redis set command. Membership, add and remove compare members by serialized bytes, so
 * Redis decides uniqueness by bytes, while getAll rebuilds a Java HashSet by equals and hashCode.
 * The array variants of add and remove send the whole batch in one command.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.collection;

import com.google.common.base.Preconditions;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 类RSet.java的实现描述：redis的set集合
 * @param <T>
 */
public final class RSet<T> extends AbstractRCollection<T> {

    /**
     * Delegates with a null max value size; the two-argument constructor supplies the RSET tag.
     */
    public RSet(String name) {
        this(name,null);
    }

    public RSet(String name,Integer redisValueMaxSize) {
        super(name,"RSET",redisValueMaxSize);
    }

    /**
     * 获取所有值
     * @return 集合
     */
    public Set<T> getAll(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("smembers").build();

        return new RCacheCommand<Set<T>>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public Set<T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                Set<byte[]> valueList = getRedisClient().smembers(redisKey);
                // A HashSet keeps no order and merges members whose deserialized objects are equal
                // even if their bytes differ; a missing key yields an empty set.
                Set<T> result = new HashSet<T>();
                for (byte[] redisVal : valueList) {
                    T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.add(value);
                }
                return result;
            }
        }.execute(context);
    }

    /**
     * 获取集合数量
     * @return 集合数量
     */
    @Override
    public Long size(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("scard").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                String redisKey = getRedisKey();
                // SCARD counts distinct members and returns 0 for a missing key.
                return getRedisClient().scard(redisKey);
            }
        }.execute(context);
    }

    /**
     * 判断是否存在
     * @param value 值
     * @return 执行结果  true:存在；false：不存在
     */
    public Boolean contains(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("sismember").build();

        return new RCacheCommand<Boolean>(this) {
            @Override
            public Boolean doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // Serialized inside doExecute because a read context records no value size; the
                // check is on exact bytes, so an equal object with different serialized bytes
                // reports false.
                byte[] redisVal = SerializeUtils.serialize(value);
                return getRedisClient().sismember(redisKey,redisVal);
            }
        }.execute(context);
    }

    /**
     * 设置值
     * @param value 值
     */
    public void add(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("sadd").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                // SADD ignores a member whose bytes are already present, so adding the same value
                // twice leaves size at 1; the count Redis returns is discarded.
                getRedisClient().sadd(redisKey,redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 批量设置值
     * @param values 值数组
     */
    public void add(final T[] values) {
        // Only emptiness is checked here; a null array throws when its length is read.
        Preconditions.checkArgument(values.length > 0, "values must not be empty");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[][] redisValues = new byte[values.length][];
        // Serializes in array order so redisValues[i] matches values[i], and then all members go
        // to Redis in one SADD.
        for(int i = 0;i < values.length;i++){
            redisValues[i] = SerializeUtils.serialize(values[i]);
        }

        // The recorded value size is LengthUtils' measure over the whole batch of serialized
        // members.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisValues))
                .setCommandType("sadd").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                getRedisClient().sadd(redisKey,redisValues);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 删除值
     * @param value 值
     * @return 执行结果  删除成功的数量
     */
    @Override
    public Long remove(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("srem").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // SREM returns how many of the given members were present and removed, so 0 means
                // the value was absent.
                return getRedisClient().srem(redisKey,redisVal);
            }
        }.execute(context);
    }

    /**
     * 删除值
     * @param values 值数组
     * @return 执行结果  删除成功的数量
     */
    public Long remove(final T[] values){
        Preconditions.checkArgument(values.length > 0, "values must not be empty");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[][] redisValues = new byte[values.length][];
        for(int i = 0;i < values.length;i++){
            redisValues[i] = SerializeUtils.serialize(values[i]);
        }

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisValues))
                .setCommandType("srem").build();
        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // One SREM removes the whole batch, counting each member actually removed once;
                // removing [a,a,x] from {a,b} returns 1.
                return getRedisClient().srem(redisKey,redisValues);
            }
        }.execute(context);
    }
}
