/*
 * Keeps integer counters as fields of one Redis hash, storing each Long as its decimal string and
 * parsing replies back with Long.valueOf. Every operation builds an RCacheCommandContext that
 * describes the call (read or write, subkey, value size, command type). It then runs that call
 * through an anonymous RCacheCommand whose doExecute uses getRedisClient() on getRedisKey(). incr
 * and decr change a field on the server through HINCRBY, while put and get write and read whole
 * values. No loader is involved, so a missing field reads as null.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class RLongMap extends AbstractRMap<Long> {

    public RLongMap(String cacheName) {
        this(cacheName, null);
    }

    public RLongMap(String cacheName, Integer redisValueMaxSize) {
        // Passes "RLMAP" as the cache prefix to the base class.
        super(cacheName, "RLMAP", redisValueMaxSize);
    }

    /**
     * delta is the amount added atomically. A missing field starts at 0, e.g. incr("a", 5) on an
     * absent field returns 5. Redis rejects a non-integer field or a result outside 64-bit range.
     */
    public Long incr(final String key, final long delta) {
        // A blank key is refused before any command is sent.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        // The recorded value size is the key's length, because the delta itself is not measured.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(key))
                .setCommandType("hincrBy")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // Returns the field's value after the increment, as replied by HINCRBY.
                return getRedisClient().hincrBy(redisKey, key, delta);
            }
        }.execute(context);
    }

    /**
     * Subtracts by passing -delta, e.g. field 10 with decr 3 gives 7. For Long.MIN_VALUE the
     * negation wraps to Long.MIN_VALUE itself.
     */
    public Long decr(String key, final long delta) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(key))
                .setCommandType("hdecrBy")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // Returns the field's value after the subtraction; a missing field starts at 0, so
                // decr 3 there gives -3.
                return getRedisClient().hincrBy(redisKey, key, -delta);
            }
        }.execute(context);
    }

    /**
     * 获取数据
     *
     * @param key 数据的key
     * @return Long
     */
    @Override
    public Long get(final String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(key)
                .setCommandType("hget")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // HGET replies with the stored string, or null when the field or the whole hash is
                // missing.
                String result =  getRedisClient().hget(redisKey, key);
                if(result == null) {
                    return null;
                }
                // Long.valueOf throws NumberFormatException when the stored text is not a decimal
                // long.
                return Long.valueOf(result);
            }
        }.execute(context);
    }

    /**
     * 批量获取数据
     *
     * @param keys 批量数据的key
     * @return List
     */
    @Override
    public List<Long> get(final String[] keys) {
        // An empty array fails with IllegalStateException; keys are not checked one by one.
        Preconditions.checkState(keys.length > 0, "keys must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(Joiner.on("|").join(keys))
                .setCommandType("hget")
                .build();
        return new RCacheCommand<List<Long>>(this) {
            public List<Long> doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // HMGET answers one entry per key, in the same order, with null for missing
                // fields.
                List<String> tmpResult  = getRedisClient().hmget(redisKey, keys);
                List<Long> result = new ArrayList<Long>();
                for(String tmpStr : tmpResult) {
                    // Misses are kept as null entries so that result index i still matches
                    // keys[i]. For example, keys a and b with only b = "4" give [null, 4].
                    if(tmpStr == null) {
                        result.add(null);
                        continue;
                    }
                    result.add(Long.valueOf(tmpStr));
                }
                return result;
            }
        }.execute(context);
    }

    @Override
    public boolean containsKey(final String key){
        // Null, empty or whitespace-only keys are refused.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(key)
                .setCommandType("hexists")
                .build();
        return new RCacheCommand<Boolean>(this) {
            public Boolean doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // Returns false for a missing field or a missing hash.
                return getRedisClient().hexists(redisKey, key);
            }
        }.execute(context).booleanValue();
    }

    /**
     * hash大小
     *
     * @return
     */
    public Long size(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hlen")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // A hash that does not exist has length 0.
                return getRedisClient().hlen(redisKey);
            }
        }.execute(context);
    }

    /**
     * 获取所有的key
     *
     * @return Set
     */
    public Set<String> getKeys(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hkeys")
                .build();
        return new RCacheCommand<Set<String>>(this) {
            public Set<String> doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // Returns field names only, without values.
                return getRedisClient().hkeys(redisKey);
            }
        }.execute(context);
    }

    /**
     * 获取所有的值
     *
     * @return List
     */
    public List<Long> getValues(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hvals")
                .build();
        return new RCacheCommand<List<Long>>(this) {
            public List<Long> doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // HVALS returns values in the order Redis gives them; each one is parsed with no
                // null check, since a present field always has a value.
                List<String> values =  getRedisClient().hvals(redisKey);
                List<Long> result = new ArrayList<Long>();
                for(String value : values) {
                    result.add(Long.valueOf(value));
                }
                return result;
            }
        }.execute(context);
    }

    /**
     * 获取所有的值和KEY
     *
     * @return Map
     */
    @Override
    public Map<String, Long> getAll(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hgetAll")
                .build();
        return new RCacheCommand<Map<String, Long>>(this) {
            public Map<String, Long>  doExecute(RCacheCommandContext ctx) {
                final String redisKey =  getRedisKey();
                // Every field is parsed with Long.valueOf, so a single non-numeric value makes the
                // whole call throw.
                Map<String, String> valueMap =  getRedisClient().hgetAll(redisKey);
                Map<String, Long> result = new HashMap<String, Long>();
                for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                    String key = entry.getKey();
                    Long value  = Long.valueOf(entry.getValue());
                    result.put(key, value);
                }
                return result;
            }
        }.execute(context);
    }

    /**
     * 设置缓存
     *
     * @param key 数据的key
     * @param value 值
     */
    public void put(final String key, final Long value) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        Preconditions.checkNotNull(value, "value must not be null");
        // The value is converted to its decimal text before the context is built, so that this
        // text (for example "1234" for 1234) is what LengthUtils measures.
        final String redisKey =  getRedisKey();
        final String redisVal =  String.valueOf(value);
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("hset")
                .build();
        new RCacheCommand<String>(this) {
            public String doExecute(RCacheCommandContext ctx) {
                // HSET replaces any earlier value of the field, including one built up by incr.
                getRedisClient().hset(redisKey, key, redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 批量设置缓存
     *
     * @param map
     */
    public void put(final Map<String, Long> map) {
        // An empty map is refused with IllegalArgumentException before anything is converted.
        Preconditions.checkArgument(map.size() > 0, "map must not be empty");
        final String redisKey =  getRedisKey();
        // Values are converted to decimal strings in a separate map, leaving the caller's map
        // unchanged.
        final Map<String, String> realMap = new HashMap<String,  String>();
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, Long> entry = it.next();
            String redisField = entry.getKey();
            // A null value is refused, as put(key, value) does, before anything is written.
            String redisVal = String.valueOf(Preconditions.checkNotNull(entry.getValue(), "value must not be null"));
            realMap.put(redisField, redisVal);
        }
        // The subkey lists the fields joined with "|", and the size is measured with getSLength
        // over the string map.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(Joiner.on("|").join(map.keySet()))
                .setValueSize(LengthUtils.getSLength(realMap))
                .setCommandType("hmset")
                .build();
        new RCacheCommand<String>(this) {
            public String doExecute(RCacheCommandContext ctx) {
                // HMSET writes all fields in one command, overwriting any existing ones.
                getRedisClient().hmset(redisKey, realMap);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 删除缓存
     *
     * @param key 数据的Key
     * @return 成功删除数据的条数
     */
    @Override
    public Long remove(final String key) {
        // Records the key's length as the value size, because no value is sent.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(key))
                .setCommandType("hdel")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                // Returns 1 if the field was removed and 0 if it was absent.
                return getRedisClient().hdel(getRedisKey(), key);
            }
        }.execute(context);
    }

    /**
     * 批量删除缓存
     *
     * @return 成功删除数据的条数
     * @param keys
     */
    public Long remove(final String[] keys) {
        // An empty array is refused; individual keys are not checked.
        Preconditions.checkArgument(keys.length > 0, "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(Joiner.on("|").join(keys))
                .setValueSize(LengthUtils.getLength(keys))
                .setCommandType("hdel")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // Returns how many of the listed fields existed and were removed.
                return getRedisClient().hdel(redisKey, keys);
            }
        }.execute(context);
    }
}
