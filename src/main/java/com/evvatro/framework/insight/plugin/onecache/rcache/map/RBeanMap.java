/*
 * Caches serialized objects as fields of one Redis hash, where each field is a caller's key and
 * each value is the bytes from SerializeUtils. Every public method builds an RCacheCommandContext
 * (read or write, command type, subkey, value size) and runs an anonymous RCacheCommand whose
 * doExecute talks to getRedisClient(). The single and batch get paths share private get methods
 * that read the hash under getRedisKey(source). When a value is missing and an RDataLoader is
 * present, those methods load it and may write it back through put. The loader is either passed
 * per call or set once with setDataLoader.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.insight.plugin.onecache.rcache.RDataLoader;
import com.evvatro.framework.onecache.common.LengthUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 存放一对一的K,V值
 * @param <T> 值的类型
 */
public final class RBeanMap<T> extends AbstractRMap<T> {

    /**
     * This loader is used by get(String) and get(String[]); while it is non-null, the Source
     * overloads refuse every call.
     */
    private RDataLoader<T> dataLoader = null;

    public RBeanMap(String cacheName) {
        this(cacheName, null);
    }

    public RBeanMap(String cacheName, Integer redisValueMaxSize) {
        // Passes "RBMAP" as the cache prefix to the base class.
        super(cacheName, "RBMAP", redisValueMaxSize);
    }

    /**
     * 获取数据
     *
     * @param key 数据的key
     * @param loader 数据库加载方法
     * @return T
     */
    public T get(String key, RDataLoader<T> loader) {
        // A null Source is passed on, and the private get resolves the hash key with
        // getRedisKey(source).
        return get(null, key, loader);
    }

    /**
     * 批量获取数据
     *
     * @param keys 批量数据的key
     * @param loader 数据库加载方法
     * @return List
     */
    public List<T> get(String[] keys, RDataLoader<T> loader) {
        return get(null, keys, loader);
    }

    /**
     * 获取数据,如果设置了自动加载方法，则会自动加载。必须配合{@link #setDataLoader} 方法使用
     *
     * @param key 数据的key
     * @return T
     */
    @Override
    public T get(final String key) {
        // If no loader has been set, dataLoader is null and a missing field simply yields null.
        return get(null, key, dataLoader);
    }

    /**
     * 批量获取数据,如果设置了自动加载方法，则会自动加载。必须配合{@link #setDataLoader} 方法使用
     * @param keys 批量数据的key
     * @return List
     */
    @Override
    public List<T> get(final String[] keys) {
        return get(null, keys, dataLoader);
    }

    /**
     * 获取数据
     *
     * @param source 数据前缀
     * @param key 数据的key
     * @return T
     */
    public T get(Source source, String key) {
        // Fails with IllegalArgumentException once a loader has been set with setDataLoader, so a
        // Source read never triggers a load; the loader passed on is always null.
        Preconditions.checkArgument(dataLoader == null, "dataLoader must be null");
        return get(source, key, null);
    }

    /**
     * 批量获取数据
     *
     * @param source 数据前缀
     * @param keys 批量数据的key
     * @return List
     */
    public List<T> get(Source source, String[] keys) {
        Preconditions.checkArgument(dataLoader == null, "dataLoader must be null");
        return get(source, keys, null);
    }

    @Override
    public boolean containsKey(final String key){
        // A null, empty or whitespace-only key is refused before any command is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setSubkey(key)
                .setCommandType("hexists")
                .build();
        return new RCacheCommand<Boolean>(this) {
            public Boolean doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // HEXISTS yields false both for a missing field and for a missing hash.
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
                // HLEN counts fields, and a hash that does not exist counts as 0.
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
                // Field names come back as plain strings and are not deserialized.
                return getRedisClient().hkeys(redisKey);
            }
        }.execute(context);
    }

    /**
     * 获取所有的值
     *
     * @return List
     */
    public List<T> getValues(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hvals")
                .build();
        return new RCacheCommand<List<T>>(this) {
            public List<T> doExecute(RCacheCommandContext ctx) {
                // Values are read as raw bytes through the byte[] overload because they hold
                // serialized objects; getBytes uses the platform default charset.
                final byte[] redisKey =  getRedisKey().getBytes();
                Collection<byte[]> valueList =  getRedisClient().hvals(redisKey);
                List<T> result = new ArrayList<T>();
                for (byte[] redisVal : valueList) {
                    // Each value is deserialized as Object and cast unchecked to T, so a wrongly
                    // typed entry fails only where the caller uses it.
                    T bean = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.add(bean);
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
    public Map<String, T> getAll(){
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hgetAll")
                .build();
        return new RCacheCommand<Map<String, T>>(this) {
            public Map<String, T>  doExecute(RCacheCommandContext ctx) {
                final byte[] redisKey =  getRedisKey().getBytes();
                Map<byte[], byte[]> valueMap =  getRedisClient().hgetAll(redisKey);
                Map<String, T> result = new HashMap<String, T>();
                for (Map.Entry<byte[], byte[]> entry : valueMap.entrySet()) {
                    // Field bytes are turned back into a String with the default charset, matching
                    // how put encodes them with getBytes.
                    String redisField = new String(entry.getKey());
                    byte[] redisVal  = entry.getValue();
                    T bean = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    result.put(redisField, bean);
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
    public void put(final String key, final T value) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        Preconditions.checkNotNull(value, "value must not be null");
        // The hash key, field and serialized value are computed before the context so that the
        // serialized length can be recorded as the value size.
        final byte[] redisKey =  getRedisKey().getBytes();
        final byte[] redisField =  key.getBytes();
        final byte[] redisVal =  SerializeUtils.serialize(value);
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(redisVal))
                .setCommandType("hset")
                .build();
        new RCacheCommand<String>(this) {
            public String doExecute(RCacheCommandContext ctx) {
                // HSET overwrites an existing field; its reply is ignored and a fixed "OK" is
                // returned.
                getRedisClient().hset(redisKey, redisField, redisVal);
                return "OK";
            }
        }.execute(context);
    }

    /**
     * 批量设置缓存
     *
     * @param map
     */
    public void put(final Map<String, T> map) {
        // An empty map is refused with IllegalArgumentException before anything is serialized.
        Preconditions.checkArgument(map.size() > 0, "map must not be empty");
        final byte[] redisKey =  getRedisKey().getBytes();
        // A HashMap keyed by byte[] compares keys by identity; here each field array comes from a
        // distinct key of the caller's map, so no entries collapse.
        final Map<byte[], byte[]> realMap = new HashMap<byte[], byte[]>();
        Iterator<Map.Entry<String, T>> it = map.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,T> entry = it.next();
            byte[] redisField = entry.getKey().getBytes();
            byte[] redisVal = SerializeUtils.serialize(entry.getValue());
            realMap.put(redisField, redisVal);
        }
        // The subkey lists all field names joined with "|" (fields a and b give "a|b"), and the
        // value size is computed over the serialized map.
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(Joiner.on("|").join(map.keySet()))
                .setValueSize(LengthUtils.getLength(realMap))
                .setCommandType("hmset")
                .build();
        new RCacheCommand<String>(this) {
            public String doExecute(RCacheCommandContext ctx) {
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
        // Uses the same blank-key rule as put; the recorded value size is the key's length because
        // no value is sent.
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isWrite()
                .setSubkey(key)
                .setValueSize(LengthUtils.getLength(key))
                .setCommandType("hdel")
                .build();
        return new RCacheCommand<Long>(this) {
            public Long doExecute(RCacheCommandContext ctx) {
                final String redisKey = getRedisKey();
                // HDEL returns how many fields were removed: 1 if the field existed, otherwise 0.
                return getRedisClient().hdel(redisKey, key);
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
        // Only an empty array is refused; individual keys are not checked for blankness.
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
                // Returns the number of listed fields that existed and were removed. For example,
                // keys a, b and c give 2 when only a and c were present.
                return getRedisClient().hdel(redisKey, keys);
            }
        }.execute(context);
    }

    /**
     * 设置该类型缓存的数据库读取类。本方法必须配合{@link #get(String)} 和{@link #get(String[])} 方法使用
     *
     * @param dataLoader RDataLoader的实现类
     */
    public void setDataLoader(RDataLoader<T> dataLoader) {
        // Later get(String) and get(String[]) calls use this loader, and the Source overloads
        // start refusing calls; passing null turns loading off again.
        this.dataLoader = dataLoader;
    }

    /**
     * Reads one field and falls back to the loader on a miss; the key must not be blank.
     */
    private T get(final Source source, final String key, final RDataLoader<T> loader) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("get")
                .setSubkey(key)
                .build();
        // Captured so that the anonymous command can hand this cache to loader.enContext.
        final  RBeanMap<T> thisObject = this;
        return new RCacheCommand<T>(this) {
            public T doExecute(RCacheCommandContext ctx) {
                // Unlike the other public single-key methods, this resolves the hash key with the
                // caller's source.
                final byte[] redisKey = getRedisKey(source).getBytes();
                final byte[] redisField =  key.getBytes();
                byte[] redisVal = getRedisClient().hget(redisKey, redisField);
                // The resolved hash key is stored in the context during execution, once it is
                // known.
                ctx.setKey(new String(redisKey));
                // The loader runs only when the deserialized result is null and a loader was
                // supplied.
                T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                if (value == null && loader != null) {
                    try {
                        // enContext is called before every load so that the loader receives this
                        // cache.
                        loader.enContext(thisObject);
                        value = loader.load(key);
                        if(value != null && loader.isAutoSaveAfterLoad()) {
                            // A loaded value is written back through put, which issues its own
                            // hset command, only when the loader asks for auto-save. A null load
                            // result is returned without writing.
                            put(key, value);
                        }
                    } catch (Exception e) {
                        // Any exception from enContext, load or the write-back is wrapped in
                        // OneCacheException, with the key in the message.
                        throw new OneCacheException("exception threw when get value for key:" + key, e);
                    }
                }
                return value;
            }
        }.execute(context);
    }


    private List<T> get(final Source source, final String[] keys, final RDataLoader<T> loader) {
        // An empty keys array fails here with IllegalStateException, unlike the
        // IllegalArgumentException thrown by the single-key checks.
        Preconditions.checkState(keys.length > 0, "keys must not be blank");
        RCacheCommandContext context = new RCacheCommandContextBuilder()
                .isRead()
                .setCommandType("hmget")
                .setSubkey(Joiner.on("|").join(keys))
                .build();
        final RBeanMap<T> thisObject = this;
        return new RCacheCommand<List<T>>(this) {
            public List<T> doExecute(RCacheCommandContext ctx) {
                final byte[] redisKey = getRedisKey(source).getBytes();
                ctx.setKey(new String(redisKey));
                // Fields are encoded in key order so that the HMGET replies line up with keys by
                // index.
                byte[][] redisFields = new byte[keys.length][];
                for (int i = 0; i < keys.length; i++) {
                    redisFields[i] = keys[i].getBytes();
                }
                List<byte[]> redisVals = getRedisClient().hmget(redisKey, redisFields);
                List<T> values = new ArrayList<T>();
                // HMGET answers one entry per requested field, so index i maps back to keys[i].
                // For example, keys a and b with only b cached give a loaded value (or null) for a
                // and the cached b.
                for (int i = 0; i < redisVals.size(); i++) {
                    byte[] redisVal = redisVals.get(i);
                    T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
                    //如果缓存中数据为空，且有数据加载器，则加载数据
                    if(value == null && loader != null) {
                        try {
                            loader.enContext(thisObject);
                            value = loader.load(keys[i]);
                            //保存到缓存中
                            if(value != null && loader.isAutoSaveAfterLoad()) {
                                // Each missing key is loaded and saved one at a time, so n misses
                                // make n load calls and up to n extra hset commands.
                                put(keys[i], value);
                            }
                        } catch (Exception e) {
                            throw new OneCacheException("exception threw when get value for key:" + keys[i], e);
                        }
                    }
                    // The result has one entry per reply, in key order, including nulls that the
                    // loader could not fill.
                    values.add(value);
                }
                return values;
            }
        }.execute(context);
    }


}
