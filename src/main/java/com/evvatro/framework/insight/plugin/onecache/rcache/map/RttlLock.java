/*
 * Provides Redis-based mutual exclusion keyed by a hash key and field, plus helpers that join and
 * split such pairs. A lock is a string key set with NX and an expiry in seconds, so the first
 * setter holds it until it is deleted or lapses. retryUntilSuccessWithLock spins on tryLock, runs
 * a command while holding the lock and always releases it afterwards.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.google.common.base.Joiner;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.Command;
import com.evvatro.framework.insight.plugin.onecache.OnecacheContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.redis.JedisClusterFactory;
import com.evvatro.framework.onecache.common.RedisCacheUtils;

import redis.clients.jedis.JedisCluster;

//HACK 工具类：锁管理
class RttlLock {
    //键分隔符
    private static final String KEY_SEM = "@##@";
    //锁key的前缀名称
    private static final String PREFIX = getAppCode() + "LOCK_";

    //循环重试直到获取锁，然后执行加锁业务并返回结果
    static <T> T retryUntilSuccessWithLock(String redisKey, String field, Command<T> command, Time time) {
        boolean success = false;
        // There is no retry limit: the caller blocks, yielding between attempts, until the lock is
        // free or the previous holder's lock expires.
        do {
            //尝试获取锁，有可能锁将失败
            if(tryLock(redisKey, field, time)) {
                try {
                    success = true;
                    //成功获取锁，处理逻辑
                    return command.doCommand();
                } finally {
                    //执行完毕，释放锁
                    unLock(redisKey, field);
                }
            }
            Thread.yield();
        } while(!success);
        return null;
    }

    static boolean tryLock(String redisKey, String field, Time time) {
        String lockKey = joinKey(redisKey, field);
        return tryLock(lockKey, time);
    }

    static void unLock(String redisKey, String field) {
        String lockKey = joinKey(redisKey, field);
        unLock(lockKey);
    }

    //尝试获取锁（锁多少秒自动失效）
    static boolean tryLock(String lockKey, Time time) {
        // NX creates the key only if absent and EX gives it the lock expiry; a reply other than OK
        // means someone else holds the lock.
        String result = getRedisClient()
                .set(PREFIX + "LOCK_" + lockKey, "1", "NX", "EX", time.toSeconds());
        return RedisCacheUtils.isOk(result);
    }

    //释放锁
    static void unLock(String lockKey) {
        getRedisClient().del(PREFIX + "LOCK_" + lockKey);
    }

    static String joinKey(String redisKey, String field) {
        // Example: key "user" and field "42" join to user@##@42, and splitKey reverses this as
        // long as neither part contains the separator.
        return Joiner.on(KEY_SEM).join(redisKey, field);
    }

    static String[] splitKey(String key) {
        //反向解出keys
        return key.split(KEY_SEM);
    }

    //获取5位应用编码
    static String getAppCode() {
        // Pads the numeric source code to five digits, so 7 becomes 00007.
        return String.format("%05d", OnecacheContext.get().getSource().getCode());
    }

    //获取redis client
    private static JedisCluster getRedisClient() {
        return JedisClusterFactory.getJedisClient();
    }
}
