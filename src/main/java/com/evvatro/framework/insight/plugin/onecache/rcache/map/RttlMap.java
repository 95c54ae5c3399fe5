/*
 * Presents a Redis hash whose fields each carry their own expiry, built on AbstractRMap and run
 * through RCacheCommand. Values are stored as serialized RttlDataWrapper objects, so every read
 * deserializes and lets the wrapper hide expired data. Writes go through the wrapper's locked
 * save, which also records the deadline for the cleaner. Reads can fall back to an RttlDataLoader,
 * either the map-wide default set by setDataLoader or one passed per call, and may write loaded
 * values back with the loader's ttl. The Source-taking reads require that no default loader is set
 * and never load.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.datetime.Time;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.Command;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.insight.plugin.onecache.rcache.RttlDataLoader;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 每个字段带过期时间的map
 */
public final class RttlMap<T> extends AbstractRMap<T> {
    //默认的数据加载器
    private RttlDataLoader<T> dataLoader = null;

    public RttlMap(String name) {
        this(name, null);
    }

    public RttlMap(String name, Integer redisValueMaxSize) {
        // RTMAP is the type tag handed to AbstractRMap along with the name and size limit.
        super(name, "RTMAP", redisValueMaxSize);
    }

    public T get(String key, RttlDataLoader<T> loader) {
        return get(null, key, loader);
    }

    public List<T> get(String[] keys, RttlDataLoader<T> loader) {
        return get(null, keys, loader);
    }

    @Override
    public T get(String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        // Uses the default loader; when none is set, a miss simply returns null.
        return get(key, dataLoader);
    }

    @Override
    public List<T> get(String[] keys) {
        Preconditions.checkState(keys.length > 0, "keys must not be blank");
        return get(keys, dataLoader);
    }

    public T get(Source source, String key) {
        // Rejects the call while a default loader is set, and passes no loader itself.
        Preconditions.checkArgument(dataLoader == null, "dataLoader must be null");
        return get(source, key, null);
    }

    public List<T> get(Source source, String[] keys) {
        Preconditions.checkArgument(dataLoader == null, "dataLoader must be null");
        return get(source, keys, null);
    }

    @Override
    public boolean containsKey(final String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(key)
                .setCommandType("hexists").build();
        return new RCacheCommand<Boolean>(this) {

            @Override
            public Boolean doExecute(RCacheCommandContext ctx) {
                String redisKey = getRedisKey();
                // Existence checks the deadline set first, so an expired field reads as absent
                // even before the cleaner removes it.
                return RttlDataWrapper.exists(redisKey, key);
            }

        }.execute(context);
    }

    public Time remainTimeToLive(final String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(key)
                .setCommandType("httl").build();
        return new RCacheCommand<Time>(this) {

            @Override
            public Time doExecute(RCacheCommandContext ctx) {
                String redisKey = getRedisKey();
                // Null means a missing field, a field with no deadline record, or one already
                // expired; otherwise the whole seconds left.
                return RttlDataWrapper.remainTimeToLive(redisKey, key);
            }

        }.execute(context);
    }

    @Override
    public Map<String, T> getAll() {
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hgetAll").build();
        return new RCacheCommand<Map<String, T>>(this) {

            @Override
            public Map<String, T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey().getBytes();
                // Reads the whole hash in one call. Each value is deserialized and kept only if
                // its wrapper is not expired, and expired entries queue cleanup as a side effect
                // of getData.
                Map<byte[], byte[]> valueMap = getRedisClient().hgetAll(redisKey);
                Map<String, T> result = new HashMap<String, T>();
                for (Map.Entry<byte[], byte[]> entry : valueMap.entrySet()) {
                    byte[] redisField = entry.getKey();
                    byte[] redisVal = entry.getValue();
                    RttlDataWrapper<T> wrapper = (RttlDataWrapper<T>)SerializeUtils.deserialize(redisVal, Object.class);
                    if(wrapper.getData() != null) {
                        // Field names are decoded with the platform charset, matching the
                        // key.getBytes used on write.
                        result.put(new String(redisField), wrapper.getData());
                    }
                }
                return result;
            }

        }.execute(context);
    }

    public void put(String key, T value, Time ttl) {
        put(null, key, value, ttl);
    }

    public void put(Map<String, T> map, Time ttl) {
        // Entries are put one at a time, each under its own lock, so the batch is not applied as a
        // whole; a null value fails its own put after the entries before it are stored.
        Preconditions.checkArgument(map.size() > 0, "map must not be empty");
        Preconditions.checkNotNull(ttl, "ttl must not be null");
        Iterator<Map.Entry<String, T>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, T> entry = it.next();
            put(entry.getKey(), entry.getValue(), ttl);
        }
    }

    @Override
    public Long remove(final String key) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(key))
                .setCommandType("hdel").build();
        return new RCacheCommand<Long>(this) {

            @Override
            public Long doExecute(RCacheCommandContext ctx) {
                String redisKey = getRedisKey();
                // Deletes under the field lock, removing both the hash field and its deadline
                // record.
                return RttlDataWrapper.doDelete(redisKey, key);
            }

        }.execute(context);
    }

    public Long remove(String[] keys) {
        Preconditions.checkArgument(keys.length > 0, "key must not be blank");
        // Sums per-key counts; each remove returns 0 or 1, so the total is the number of fields
        // actually removed.
        Long result = 0L;
        for (String key : keys) {
            result = result + remove(key);
        }
        return result;
    }

    public boolean expire(final String key, Time ttl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        Preconditions.checkNotNull(ttl, "value must not be null");
        // Expire rewrites the value with a new deadline. It reads through get, so a miss can
        // trigger the default loader, and a value that stays missing gives false.
        T value = get(key);
        if(value == null) {
            return false;
        }
        put(key, value, ttl);
        return true;
    }

    public boolean expire(Source source, final String key, Time ttl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        Preconditions.checkNotNull(source, "source must not be null");
        Preconditions.checkNotNull(ttl, "value must not be null");
        // This get rejects the call if a default loader is set.
        T value = get(source, key);
        if(value == null) {
            return false;
        }
        put(source, key, value, ttl);
        return true;
    }

    public void setDataLoader(RttlDataLoader<T> dataLoader) {
        this.dataLoader = dataLoader;
    }

    @SuppressWarnings("unchecked")
    private T get(Source source, final String key, final RttlDataLoader<T> loader) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("get")
                .setSubkey(key)
                .build();
        //统一回调对象
        final RttlMap<T> thisObject = this;
        return new RCacheCommand<T>(this) {

            @Override
            public T doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey(source).getBytes();
                byte[] redisField =key.getBytes();
                byte[] redisVal = getRedisClient().hget(redisKey, redisField);
                // A null wrapper, as for a missing field, is treated as a miss.
                RttlDataWrapper<T> wrapper = (RttlDataWrapper<T>)SerializeUtils.deserialize(redisVal, Object.class);
                T value = wrapper == null ? null : wrapper.getData();
                // A miss covers both absent and expired fields. The loader is given this map
                // before loading, and a non-null loaded value is written back with the loader's
                // ttl only when auto-save is on; any failure, including in the write-back, is
                // wrapped in OneCacheException.
                if (value == null && loader != null) {
                    try {
                        //每次loader都必须更新
                        loader.enContext(thisObject);
                        value = loader.load(key);
                        if (value != null && loader.isAutoSaveAfterLoad()) {
                            put(source, key, value, loader.getTtl());
                        }
                    } catch (Exception e) {
                        throw new OneCacheException("exception threw when get value for key:" + key, e);
                    }
                }
                return value;
            }

        }.execute(context);
    }

    @SuppressWarnings("unchecked")
    private List<T> get(Source source, final String[] keys, final RttlDataLoader<T> loader) {
        Preconditions.checkState(keys.length > 0, "keys must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hmget")
                .setSubkey(Joiner.on("|").join(keys))
                .build();
        //统一回调对象
        final RttlMap<T> thisObject = this;
        return new RCacheCommand<List<T>>(this) {

            @Override
            public List<T> doExecute(RCacheCommandContext ctx) {
                byte[] redisKey = getRedisKey(source).getBytes();
                // Fields are sent in the order of keys, and hmget returns one reply per field in
                // that order, which lets index i pair each value with keys[i].
                byte[][] redisFields = new byte[keys.length][];
                for (int i = 0; i < keys.length; i++) {
                    redisFields[i] = keys[i].getBytes();
                }
                List<byte[]> redisVals = getRedisClient().hmget(redisKey, redisFields);
                List<T> values = new ArrayList<T>();
                for (int i = 0; i < redisVals.size(); i++) {
                    byte[] redisVal = redisVals.get(i);
                    RttlDataWrapper<T> wrapper = (RttlDataWrapper<T>)SerializeUtils.deserialize(redisVal, Object.class);
                    T value = wrapper == null ? null : wrapper.getData();
                    if (value == null && loader != null) {
                        try {
                            //每次loader都必须更新
                            loader.enContext(thisObject);
                            // Loads and write-backs happen one key at a time inside the loop; the
                            // first failing key aborts the whole call.
                            value = loader.load(keys[i]);
                            if (value != null && loader.isAutoSaveAfterLoad()) {
                                put(source, keys[i], value, loader.getTtl());
                            }
                        } catch (Exception e) {
                            throw new OneCacheException("exception threw when get value for key:" + keys[i], e);
                        }
                    }
                    // Misses with no loader, or with a null load, are added as null, keeping the
                    // result aligned with keys.
                    values.add(value);
                }
                return values;
            }

        }.execute(context);
    }

    private void put(Source source, final String key, final T value, final Time ttl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        Preconditions.checkNotNull(value, "value must not be null");
        Preconditions.checkNotNull(ttl, "ttl must not be null");
        final byte[] redisKey = getRedisKey(source).getBytes();
        final byte[] redisField = key.getBytes();
        // The deadline is fixed here, before the lock is taken, so time spent waiting for the lock
        // counts toward the ttl.
        final RttlDataWrapper<T> wrapper = new RttlDataWrapper<T>(getRedisKey(source), key, value, ttl);
        final byte[] redisVal = SerializeUtils.serialize(wrapper);
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(redisVal))
                .setExpire(ttl.toSeconds()) //HACK ttl超期直接将ttl代入过期时间
                .setCommandType("hset")
                .build();
        new RCacheCommand<String>(this) {

            @Override
            public String doExecute(RCacheCommandContext ctx) {
                wrapper.doSave(new Command<Boolean>() {
                    @Override
                    public Boolean doCommand() {
                        //RttlDataWrapper会保存到集合中，HACK仍采用原生hset
                        Long result = getRedisClient().hset(redisKey, redisField, redisVal);
                        // hset returns 1 only when a new field is created, so overwriting an
                        // existing field yields false; doExecute returns OK regardless.
                        return result != null && result > 0;
                    }
                });
                return "OK";
            }

        }.execute(context);
    }
}
