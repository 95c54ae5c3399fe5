/*
 * Keeps the bookkeeping behind per-field expiry: a Redis sorted set scored by deadline in
 * milliseconds, with one member per joined key and field. Reads that find expired data queue
 * single-entry cleanups on a one-thread executor. Every save calls fullClean, which at most every
 * ten minutes starts a background thread that scans the set for past deadlines and queues a
 * cleanup for each. The last sweep time is kept both in Redis, shared by every process with the
 * same application code, and in a local volatile field that lets most saves skip the Redis read.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.rcache.redis.JedisClusterFactory;

import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.JedisCluster;

/**
 * 数据处理中关于Ttl相关的处理
 */
public final class RttlEntryCleaner {
    //单例，私有构造
    private RttlEntryCleaner() {
    }

    //创建线程池
    LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    /**
     * One worker and an unbounded queue: cleanups run one at a time in submission order, and
     * execute never rejects for lack of capacity.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, queue);

    //key增加应用编码前缀
    private final String PREFIX = RttlLock.getAppCode() + "RTTLCLEAN_";
    //上次全清理的时间
    private final String LAST_FULL_CLEAN_TIME_KEY = PREFIX + "LASTFULLCLEANTIME";
    //记录超时时间点的有序集合
    private final String OUT_TIME_SORTED_SET = PREFIX + "OUTTIMESORTEDSET";

    //本地上次清理时间（避免每次都读取redis判断是否需要清理）
    private volatile Long localLastCleanTime = null;

    //全清理间隔10分钟
    private Long interval = 10 * 60 * 1000L;

    void saveDeadtime(String redisKey, String field, Long deadTime) {
        //组合redisKey和field作为集合成员
        String key = RttlLock.joinKey(redisKey, field);
        // The score is the absolute deadline; zadd on an existing member replaces its score, so
        // re-saving a field moves its deadline instead of adding a second entry.
        getRedisClient().zadd(OUT_TIME_SORTED_SET, deadTime, key);
    }

    //异步检查并清理过期数据
    void cleanData(final String redisKey, final String field) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Gives up if the field's lock is held elsewhere, for example by a concurrent
                // save; the 1 second lock expiry bounds how long a lost holder blocks others.
                if(RttlLock.tryLock(redisKey, field, Time.seconds(1))) {
                    try {
                        Long deadTime = getDeadTime(redisKey, field);
                        if(deadTime == null) {
                            //集合中没有记录，无须清理
                            return;
                        }
                        // The deadline is re-read under the lock because a save may have pushed it
                        // forward after this task was queued, and a renewed value must not be
                        // deleted.
                        if(deadTime > System.currentTimeMillis()) {
                            //尚未过期
                            return;
                        }
                        doDelete(redisKey, field);
                    } finally {
                        RttlLock.unLock(redisKey, field);
                    }
                }//未获取锁，无须等待
            }
        });
    }

    Long doDelete(String redisKey, String field) {
        String key = RttlLock.joinKey(redisKey, field);
        //集合与数据缓存一次删除
        Long result = getRedisClient().hdel(redisKey, field);
        getRedisClient().zrem(OUT_TIME_SORTED_SET, key);
        return result;
    }

    Long getDeadTime(String redisKey, String field) {
        String key = RttlLock.joinKey(redisKey, field);
        Double score = getRedisClient().zscore(OUT_TIME_SORTED_SET, key);
        if(score == null) {
            return null;
        }
        // Scores come back as doubles; millisecond timestamps fit exactly, so longValue returns
        // the stored deadline.
        return score.longValue();
    }

    boolean existsValue(String redisKey, String field) {
        return getRedisClient().hexists(redisKey, field);
    }

    //每次保存后尝试开启全清理
    void fullClean() {
        // Cheap local check first: if this process swept, or saw a sweep, within the interval,
        // Redis is not read at all.
        if(!needFullCleanByTime(localLastCleanTime)) {
            //如果当前无须全清理，什么都不做
            return;
        }
        //读取redis中记录的上次全清理时间
        String lastFullCleanTimeStr = getRedisClient().get(LAST_FULL_CLEAN_TIME_KEY);
        Long lastFullCleanTime = lastFullCleanTimeStr == null ? null : Long.valueOf(lastFullCleanTimeStr);
        // Adopts a newer sweep time written by another process, so later saves here can stop at
        // the local check.
        if(lastFullCleanTime != null &&
                (localLastCleanTime == null || localLastCleanTime < lastFullCleanTime)) {
            //更新本地最后清理时间
            localLastCleanTime = lastFullCleanTime;
        }
        // Example: last sweep at 0 ms and now at 600000 ms gives a difference equal to the
        // interval, so a sweep starts; at 599999 it does not.
        if(!needFullCleanByTime(lastFullCleanTime)) {
            //时间不需要全清理
            return;
        }
        doFullClean();
    }

    private boolean needFullCleanByTime(Long lastFullCleanTime) {
        if(lastFullCleanTime == null) {
            //如果没有发现上次清理时间，立即清理
            return true;
        }
        Long now = System.currentTimeMillis();
        if(now - lastFullCleanTime >= interval) {
            //超过需要全清理的时间
            return true;
        }
        return false;
    }

    private void doFullClean() {
        //HACK 启动线程负责干清理的活
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String lockKey = "SYS_FC";
                //HACK 未获取到锁，直接干脆退出
                if(RttlLock.tryLock(lockKey, Time.minutes(60))) {
                    try {
                        Long now = System.currentTimeMillis();
                        localLastCleanTime = now;
                        // The sweep time is stamped before scanning, so saves elsewhere stop
                        // starting sweeps while this one runs.
                        getRedisClient().set(LAST_FULL_CLEAN_TIME_KEY, now.toString());
                        //从集合中统计出待检查的keys
                        Set<String> invalidKeys = getRedisClient().zrangeByScore(OUT_TIME_SORTED_SET, 0, System.currentTimeMillis());
                        //逐个检查清理
                        for (String key : invalidKeys) {
                            //反向解出keys
                            String[] keys = RttlLock.splitKey(key);
                            // Each candidate goes through cleanData, which checks the deadline
                            // again under the field lock before deleting.
                            cleanData(keys[0], keys[1]);
                        }
                    } finally {
                        RttlLock.unLock(lockKey);
                    }
                }
            }
        }).start();

    }

    //获取redis client
    private static JedisCluster getRedisClient() {
        return JedisClusterFactory.getJedisClient();
    }

    /**
     * Created eagerly when the class loads; building it reads the application code for PREFIX.
     */
    private static RttlEntryCleaner rttlEntryCleaner = new RttlEntryCleaner();

    public static RttlEntryCleaner get() {
        return rttlEntryCleaner;
    }

}
