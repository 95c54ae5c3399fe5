/*
 * Wraps one hash field's value with an absolute deadline so a Redis hash can expire its fields one
 * by one. The wrapper itself is serialized as the field's value, and on read getData compares the
 * stored deadline with the clock, hiding expired data and handing the key and field to
 * RttlEntryCleaner for asynchronous removal. Saving and deleting run under the per key-and-field
 * lock from RttlLock. The deadline is kept both inside the wrapper and in the cleaner's sorted
 * set, which is what exists and remainTimeToLive consult.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.google.common.base.Preconditions;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.Command;

import java.io.Serializable;

/**
 * 增加ttl支持
 * ttl：填写的ttl是相对时间，例如5秒，是指5秒之后数据失效
 */
public final class RttlDataWrapper<T> implements Serializable {
    /**
     * Keeps wrappers already stored in Redis deserializable; changing it makes previously stored
     * values unreadable.
     */
    private static final long serialVersionUID = -8604438654413421730L;

    private T data = null;
    private String redisKey = null;
    private String field = null;
    //超时时间点，单位毫秒
    private Long deadTime = null;

    //创建封装对象的方法
    RttlDataWrapper(String redisKey, String field, T data, Time ttl) {
        this.redisKey = redisKey;
        this.field = field;
        this.data = data;
        // The deadline is fixed at construction: a ttl of 5 seconds created at clock 1000 ms gives
        // deadTime 6000, and reads at or after 6000 see nothing.
        this.deadTime = System.currentTimeMillis() + ttl.toMillis();
    }

    //获取数据的方法
    public T getData() {
        // A wrapper without a deadline is treated as holding no data.
        if(this.deadTime == null) {
            return null;
        }
        // Uses <=, so data is already gone at the exact deadline millisecond; cleanData only
        // queues work, so this read returns at once.
        if(this.deadTime <= System.currentTimeMillis()) {
            //数据已经超时，不再返回
            //异步清理redis中的过期数据及其超时记录
            RttlEntryCleaner.get().cleanData(redisKey, field);
            return null;
        }
        return this.data;
    }

    //获得截止时间
    public Long getDeadTime() {
        return deadTime;
    }

    /**
     * The lock expires after 1 second. The deadline is recorded in the sorted set before the
     * caller's write runs, so a successfully written value already has a deadline entry, and only
     * then may a full sweep start.
     */
    void doSave(Command<Boolean> command) {
        Preconditions.checkNotNull(command, "command must not be null");
        //加锁后将当前数据放入缓存
        RttlLock.retryUntilSuccessWithLock(redisKey, field, new Command<Boolean>() {
            @Override
            public Boolean doCommand() {
                //需要先保存超时时间到集合中去...
                RttlEntryCleaner.get().saveDeadtime(redisKey, field, deadTime);
                Boolean result = command.doCommand();
                //触发fullclean
                RttlEntryCleaner.get().fullClean();
                return result;
            }
        }, Time.seconds(1));
    }

    //通过key和field组合删除数据
    static Long doDelete(final String redisKey, final String field) {
        Long result = RttlLock.retryUntilSuccessWithLock(redisKey, field, new Command<Long>() {
            @Override
            public Long doCommand() {
                return RttlEntryCleaner.get().doDelete(redisKey, field);
            }
        }, Time.seconds(1));
        // A null result from the lock helper becomes 0, matching a count of removed fields.
        return result == null ? 0L : result;
    }

    //判断缓存中是否存在指定key和field的数据
    static boolean exists(String redisKey, String field) {
        //首先从集合中查出截止时间
        Long deadTime = RttlEntryCleaner.get().getDeadTime(redisKey, field);
        // A past deadline reports absent even while the hash field still exists; no deadline
        // record falls through to plain hash existence.
        if(deadTime != null && deadTime <= System.currentTimeMillis()) {
            //已经过期
            return false;
        }
        return RttlEntryCleaner.get().existsValue(redisKey, field);
    }

    static Time remainTimeToLive(String redisKey, String field) {
        //是否存在value值
        if(RttlEntryCleaner.get().existsValue(redisKey, field)) {
            //从集合中查出截止时间
            Long deadTime = RttlEntryCleaner.get().getDeadTime(redisKey, field);
            if(deadTime == null) {
                //没有截止时间记录
                return null;
            }
            // Integer division truncates: 2999 ms left gives Time.seconds(2), and 999 ms gives
            // zero seconds rather than null.
            Long ttl = deadTime - System.currentTimeMillis();
            if(ttl < 0) {
                //已经超时
                return null;
            }
            return Time.seconds(ttl/1000);
        }
        return null;
    }
}
