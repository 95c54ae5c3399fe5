/*
 * Wraps one Redis list, stored under the key from getRedisKey, as a typed list of serialized
 * values. Each operation builds an RCacheCommandContext that marks it as read or write, names the
 * command and, for writes, records the serialized value size. It then passes that context to
 * execute on an anonymous RCacheCommand whose doExecute makes the Redis client call. Values go in
 * as SerializeUtils bytes and come back deserialized as Object, then cast to T, so the cast is
 * unchecked. Write methods serialize before building the context because the size must be known
 * first, while read methods derive the key inside doExecute.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.collection;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.List;

/**
 * 类RList.java的实现描述：redis的List集合
 * @param <T>
 */
public final class RList<T> extends AbstractRCollection<T> {

    /**
     * Delegates with a null max value size, handed unchanged to the two-argument constructor and
     * on to the superclass.
     */
    public RList(String name) {
        this(name,null);
    }

    public RList(String name,Integer redisValueMaxSize) {
        super(name,"RLIST",redisValueMaxSize);
    }

    /**
     * 获取subList
     * @param start 索引位置
     * @param end 索引位置
     * @return 集合
     */
    public List<T> subList(final long start,final long end){
        // Passes a null source on to the source-aware overload below.
        return subList(null,start,end);
    }

    /**
     * 获取所有值
     * @return 集合
     */
    public List<T> getAll(){
        // LRANGE treats both ends as inclusive and -1 as the last index, so 0..-1 reads the whole
        // list; a missing key yields an empty list.
        return subList(null,0,-1);
    }

    /**
     * 获取所有值
     * @param source 数据来源
     * @return 集合
     */
    public List<T> getAll(final Source source){
        return subList(source,0,-1);
    }


    /**
     * 获取集合数量
     * @return 集合数量
     */
    @Override
    public Long size(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("llen").build();
        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // Uses the String-key overload of the client, whereas the other operations pass
                // the key as bytes; LLEN gives 0 for a missing key.
                String redisKey = getRedisKey();
                return getRedisClient().llen(redisKey);
            }
        }.execute(context);
    }

    /**
     * 获取索引位置的值
     * @return 值
     */
    public T get(final long index){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("lindex").build();
        return new RCacheCommand<T>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public T doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // LINDEX counts from 0 at the head and accepts negative indexes from the tail, so
                // index -1 reads the last element.
                byte[] redisVal = getRedisClient().lindex(redisKey,index);
                return (T) SerializeUtils.deserialize(redisVal, Object.class);
            }
        }.execute(context);
    }
    /**
     * 设置值
     * @param value 值
     */
    public void set(final long index,final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        // Key and value are serialized before the context is built because the context needs the
        // serialized length, so a serialization failure throws before execute is reached.
        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("lset").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                // Redis LSET replaces the element at an existing index and replies with an error
                // for an index outside the list; the reply is dropped and a constant OK returned.
                getRedisClient().lset(redisKey,index,redisVal);
                return "OK";
            }
        }.execute(context);
    }
    /**
     * 删除值
     * @param value 值
     * @return 执行结果  删除的数量
     */
    @Override
    public Long remove(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("lrem").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // Count 0 makes LREM delete every element whose bytes equal the serialized value,
                // not just the first; for a list [a,b,a], removing a returns 2. Equal objects that
                // serialize differently do not match.
                return getRedisClient().lrem(redisKey,0,redisVal);
            }
        }.execute(context);
    }

    /**
     * 设置值
     * @param value 值
     */
    public void lpush(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("lpush").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                // LPUSH inserts at the head and creates the list if the key is missing, so pushing
                // a then b gives [b,a].
                getRedisClient().lpush(redisKey,redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 弹出左端的值
     * @return 值
     */
    public T lpop(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("lpop").build();

        return new RCacheCommand<T>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public T doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // LPOP removes and returns the head element; Redis returns nil for an empty or
                // missing list.
                byte[] redisVal = getRedisClient().lpop(redisKey);
                return (T) SerializeUtils.deserialize(redisVal, Object.class);
            }
        }.execute(context);
    }

    /**
     * 设置值
     * @param value 值
     */
    public void rpush(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("rpush").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                // RPUSH appends at the tail, so pushing a then b gives [a,b], and lpop then reads
                // them in insertion order.
                getRedisClient().rpush(redisKey,redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 弹出右端的值
     * @return 值
     */
    public T rpop(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("rpop").build();

        return new RCacheCommand<T>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public T doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // RPOP removes the tail element, so after rpush(a) and rpush(b) it returns b.
                byte[] redisVal = getRedisClient().rpop(redisKey);
                return (T) SerializeUtils.deserialize(redisVal, Object.class);
            }
        }.execute(context);
    }

    /**
     * Reads the inclusive index range start..end with LRANGE and deserializes each element in list
     * order. The key is derived from the given source. On [a,b,c,d], subList(1,2) gives [b,c] and
     * subList(-2,-1) gives [c,d]. Indexes past the end are clamped, and start after end gives an
     * empty list.
     */
    public List<T> subList(final Source source,final long start,final long end){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("subList").build();

        return new RCacheCommand<List<T>>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public List<T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey(source).getBytes();
                List<byte[]> valueList = getRedisClient().lrange(redisKey,start,end);
                // Sized to the reply so the loop adds without resizing; an empty reply yields an
                // empty list.
                List<T> result = Lists.newArrayListWithCapacity(valueList.size());
                for (byte[] redisVal : valueList) {
                    T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.add(value);
                }
                return result;
            }
        }.execute(context);
    }
}
