/*
 * Wraps one Redis sorted set under the key from getRedisKey, keeping serialized members ordered by
 * a numeric score. Every operation builds an RCacheCommandContext marked read or write, named
 * after the Redis command and, for writes, sized from the serialized payload. It then runs an
 * anonymous RCacheCommand whose doExecute issues that command. Scores are long in this API but
 * double in Redis, so they are widened on the way in and truncated with longValue on the way out.
 * Members are matched by serialized bytes, range reads deserialize into a LinkedHashSet in reply
 * order, and removal works by value, score range or rank range.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.collection;

import com.google.common.base.Preconditions;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 类RSortedSet.java的实现描述：redis的SortedSet集合
 * @param <T>
 */
public final class RSortedSet<T> extends AbstractRCollection<T> {

    /**
     * Delegates with a null max value size; the two-argument constructor supplies the RSSET tag.
     */
    public RSortedSet(String name) {
        this(name,null);
    }

    public RSortedSet(String name,Integer redisValueMaxSize) {
        super(name,"RSSET",redisValueMaxSize);
    }


    /**
     * 获取集合数量
     * @return 集合数量
     */
    @Override
    public Long size(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zcard").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // ZCARD returns 0 for a missing key.
                String redisKey = getRedisKey();
                return getRedisClient().zcard(redisKey);
            }
        }.execute(context);
    }

    /**
     * 获取分数区间值的总数量
     * @param minScore 分数最小值
     * @param maxScore 分数最大值
     * @return 集合数量
     */
    public Long getCountByScore(final long minScore,final long maxScore){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zcount").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                String redisKey = getRedisKey();
                // ZCOUNT includes both bounds, so for scores {1,5,9} a call with 1 and 5 returns
                // 2, and a minimum above the maximum returns 0.
                return getRedisClient().zcount(redisKey,minScore,maxScore);
            }
        }.execute(context);
    }

    /**
     * 获取值的分数
     * @param value 值
     * @return 分数
     */
    public Long getScore(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zscore").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                byte[] redisVal = SerializeUtils.serialize(value);
                // ZSCORE gives null when the member's bytes are absent, and that null is passed on
                // rather than turned into 0.
                Double result = getRedisClient().zscore(redisKey, redisVal);
                if (result == null) {
                    return null;
                }
                // longValue truncates toward zero, so a stored 2.7 comes back as 2 and -2.7 as -2.
                return result.longValue();
            }
        }.execute(context);
    }
    /**
     * 获取值的rank
     * @param value 值
     * @return 排序
     */
    public Long getRank(final T value){
        Preconditions.checkNotNull(value, "value must not be null");

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zrank").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                byte[] redisVal = SerializeUtils.serialize(value);
                // ZRANK counts from 0 at the lowest score and gives null for an absent member;
                // with a at 10 and b at 20, the rank of b is 1.
                return getRedisClient().zrank(redisKey,redisVal);
            }
        }.execute(context);
    }

    /**
     * 获取分数区间的值
     * @param startScore 分数最小值
     * @param endScore 分数最大值
     * @return 值集合
     */
    public Set<T> rangeByScore(final long startScore,final long endScore){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zrangeByScore").build();

        return new RCacheCommand<Set<T>>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public Set<T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // Both score bounds are inclusive and members come lowest score first; with a:1,
                // b:5, c:9, a range of 2 to 9 yields [b,c].
                Set<byte[]> valueList = getRedisClient().zrangeByScore(redisKey,startScore,endScore);
                // A LinkedHashSet keeps the score order that Redis returned.
                Set<T> result = new LinkedHashSet<T>();
                for (byte[] redisVal : valueList) {
                    // Members that deserialize to equal objects collapse into one entry, so the
                    // result can be smaller than the reply.
                    T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.add(value);
                }
                return result;
            }
        }.execute(context);
    }

    /**
     * 获取排名区间的值
     * @param startRank 排名最小值
     * @param endRank 排名最大值
     * @return 值集合
     */
    public Set<T> rangeByRank(final long startRank,final long endRank){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("zrange").build();

        return new RCacheCommand<Set<T>>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public Set<T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // Ranks are 0-based and inclusive, and negative ranks count from the highest
                // score, so 0..-1 returns every member and 0..1 the two lowest.
                Set<byte[]> valueList = getRedisClient().zrange(redisKey,startRank,endRank);
                // A LinkedHashSet keeps the rank order that Redis returned.
                Set<T> result = new LinkedHashSet<T>();
                for (byte[] redisVal : valueList) {
                    T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.add(value);
                }
                return result;
            }
        }.execute(context);
    }

    /**
     * 设置值
     * @param value 值
     * @param score 分数
     */
    public void add(final T value,final long score){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("zadd").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                // ZADD inserts the member or, if its bytes already exist, overwrites its score;
                // the long score widens to double for the client call.
                getRedisClient().zadd(redisKey,score,redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 批量设置值
     * @param valueMap key:值 value:分数
     */
    public void addAll(final Map<T,Long> valueMap) {
        // Neither the map nor its size is checked, and all pairs go to Redis in one ZADD.
        final byte[] redisKey = getRedisKey().getBytes();

        // byte[] keys hash by identity, so each entry stays a separate pair here even if two
        // values serialize to the same bytes.
        final Map<byte[],Double> tmpValueMap = new HashMap<byte[], Double>();

        for (Map.Entry<T,Long> entry : valueMap.entrySet()) {
            final byte[] redisVal = SerializeUtils.serialize(entry.getKey());
            // Unboxing and widening turn a Long 3 into 3.0; a null score throws
            // NullPointerException here, and magnitudes above 2^53 lose precision.
            double score = entry.getValue();
            tmpValueMap.put(redisVal,score);
        }

        // The recorded value size comes from LengthUtils.getDLength over the whole bytes-to-score
        // map.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getDLength(tmpValueMap))
                .setCommandType("zadd").build();
        new RCacheCommand<String>(this) {
            @Override
            public String doExecute(RCacheCommandContext ctx) {
                getRedisClient().zadd(redisKey,tmpValueMap);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 增加分数
     * @param value 值
     * @param score 增加的数值
     * @return  返回执行后的分数
     */
    public Long incrScore(final T value,final long score){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("zincrby").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // ZINCRBY adds to the current score and creates a missing member at 0 first; a
                // score of 10 incremented by 5 returns 15, truncated to long.
                return getRedisClient().zincrby(redisKey,score,redisVal).longValue();
            }
        }.execute(context);
    }

    /**
     * 减少分数
     * @param value 值
     * @param score 减少的数值
     * @return  返回执行后的分数
     */
    public Long decrScore(final T value,final long score){
        Preconditions.checkNotNull(value, "value must not be null");

        final byte[] redisKey = getRedisKey().getBytes();
        final byte[] redisVal = SerializeUtils.serialize(value);

        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("zincrby").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // Decrements by sending the negated amount to ZINCRBY: from 10, a decrement of 3
                // sends -3 and returns 7, and a missing member ends at -3.
                return getRedisClient().zincrby(redisKey,-score,redisVal).longValue();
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
                .setCommandType("zrem").build();

        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // ZREM returns 1 if the member's bytes were present, else 0.
                return getRedisClient().zrem(redisKey,redisVal);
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
                .setCommandType("zrem").build();
        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                // One ZREM removes the batch, and the count covers only members actually present,
                // each counted once.
                return getRedisClient().zrem(redisKey,redisValues);
            }
        }.execute(context);
    }

    /**
     * 删除分数区间的值
     * @param startScore 删除最小分数
     * @param endScore 删除最大分数
     * @return 删除的数量
     */
    public Long removeByScore(final long startScore,final long endScore){
        // No member is serialized here, so the write context gets a fixed value size instead of a
        // measured one.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(16)
                .setCommandType("zremrangeByScore").build();
        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // ZREMRANGEBYSCORE deletes every member with a score from startScore to endScore
                // inclusive and returns how many; with a:1, b:5, c:9, the range 1 to 5 removes a
                // and b and returns 2.
                return getRedisClient().zremrangeByScore(redisKey,startScore,endScore);
            }
        }.execute(context);
    }

    /**
     * 删除排序区间的值
     * @param startRank 排序最小值
     * @param endRank 排序最大值
     * @return  删除的数量
     */
    public Long removeByRank(final long startRank,final long endRank){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setValueSize(16)
                .setCommandType("zremrangeByRank").build();
        return new RCacheCommand<Long>(this) {
            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // Ranks are 0-based from the lowest score and inclusive, and negative values count
                // from the top, so 0..0 removes the lowest member and -2..-1 the two highest.
                return getRedisClient().zremrangeByRank(redisKey,startRank,endRank);
            }
        }.execute(context);
    }
}
