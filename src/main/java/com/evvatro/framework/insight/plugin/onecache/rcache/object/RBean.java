/*
 * Caches one Java object under a single Redis key, storing it as bytes from
 * SerializeUtils.serialize and reading it back through deserialize. Every operation builds an
 * RCacheCommandContext that marks it read or write, names the command type and, for writes,
 * records the serialized size and any expiry. It then runs its Redis call inside an anonymous
 * RCacheCommand via execute. On a cache miss, reads can fall back to an RDataLoader, passed per
 * call or held in the dataLoader field set through setDataLoader, and may write the loaded value
 * back with set.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.object;

import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.datetime.Time;
import com.evvatro.commons.objects.SerializeUtils;
import com.evvatro.framework.insight.plugin.onecache.OneCacheException;
import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.insight.plugin.onecache.rcache.RDataLoader;
import com.evvatro.framework.onecache.common.LengthUtils;
import com.evvatro.framework.onecache.common.RedisCacheUtils;

/**
 * 对象的cache
 *
 * @param <T>
 */
public final class RBean<T> extends AbstractRCache<T> implements RObject<T> {

  /**
   * Loader used by the no-argument get(); while it is set, get(Source) refuses to run, so a
   * source-keyed read never reaches a loader.
   */
  private RDataLoader<T> dataLoader;

  public RBean(String name) {
    this(name, null);
  }

  /**
   * Passes the fixed cache type "RBEAN" to AbstractRCache along with the name and the optional
   * value size limit, which may be null.
   */
  public RBean(String name, Integer redisValueMaxSize) {
    super(name, "RBEAN", redisValueMaxSize);
  }

  public T get(RDataLoader<T> loader) {
    // Reads with a null source; the given loader, not the dataLoader field, supplies a value on a
    // miss.
    return get(null, loader);
  }

  @Override
  public T get() {
    return get(dataLoader);
  }

  public T get(Source source) {
    // Throws IllegalArgumentException once setDataLoader has stored a loader, because this path
    // passes a null loader and so never loads on a miss.
    Preconditions.checkArgument(null == dataLoader, "dataLoader must be null");
    return get(source, null);
  }

  @Override
  public T getset(final T value) {
    Preconditions.checkNotNull(value, "value must not be null");
    // Key and value become bytes before the context is built, so the context can carry the
    // serialized length as the value size.
    final byte[] redisKey = getRedisKey().getBytes();
    final byte[] redisVal = SerializeUtils.serialize(value);
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(redisVal)).setCommandType("getset").build();
    return new RCacheCommand<T>(this) {
      @Override
      public T doExecute(RCacheCommandContext ctx) {
        // GETSET stores the new bytes and returns the previous ones in one Redis call; those old
        // bytes are deserialized as Object and cast unchecked to T.
        byte[] origVal = getRedisClient().getSet(redisKey, redisVal);
        return (T) SerializeUtils.deserialize(origVal, Object.class);
      }
    }.execute(context);
  }

  @Override
  public void set(final T value) {
    Preconditions.checkNotNull(value, "value must not be null");
    final byte[] redisKey = getRedisKey().getBytes();
    final byte[] redisVal = SerializeUtils.serialize(value);
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(redisVal)).setCommandType("set").build();
    new RCacheCommand<String>(this) {
      @Override
      public String doExecute(RCacheCommandContext ctx) {
        getRedisClient().set(redisKey, redisVal);
        return "OK";
      }
    }.execute(context);
  }

  @Override
  public void set(final T value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    // Rejects a ttl whose toSeconds() is not positive, since setex needs at least one second.
    Preconditions.checkArgument(ttl.toSeconds() > 0, "ttl must greaterThanOrEq 1 seconds");
    final byte[] rediskey = getRedisKey().getBytes();
    final byte[] redisVal = SerializeUtils.serialize(value);
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(redisVal)).setExpire(ttl.toSeconds())
        .setCommandType("setex").build();
    new RCacheCommand<String>(this) {
      @Override
      public String doExecute(RCacheCommandContext ctx) {
        // Narrowed to int for setex; for example, a 90 second ttl gives secs 90, the same figure
        // recorded as expire in the context.
        int secs = (int) ttl.toSeconds();
        getRedisClient().setex(rediskey, secs, redisVal);
        return "OK";
      }
    }.execute(context);
  }

  @Override
  public boolean setnx(final T value) {
    final byte[] redisKey = getRedisKey().getBytes();
    final byte[] redisVal = SerializeUtils.serialize(value);
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(redisVal)).setCommandType("setnx").build();
    return new RCacheCommand<Boolean>(this) {
      @Override
      public Boolean doExecute(RCacheCommandContext ctx) {
        Long result = getRedisClient().setnx(redisKey, redisVal);
        // SETNX replies 1 when it wrote the key and 0 when the key already existed, so only a
        // positive reply counts as success, and a null reply maps to false.
        return null != result && result.intValue() > 0;
      }
    }.execute(context);
  }

  @Override
  public boolean setnx(final T value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    Preconditions.checkArgument(ttl.toSeconds() > 0, "ttl must greaterThanOrEq 1 seconds");
    final byte[] rediskey = getRedisKey().getBytes();
    final byte[] redisVal = SerializeUtils.serialize(value);
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(redisVal)).setExpire(ttl.toSeconds())
        .setCommandType("setnx").build();
    return new RCacheCommand<Boolean>(this) {
      @Override
      public Boolean doExecute(RCacheCommandContext ctx) {
        long secs = ttl.toSeconds();
        // One SET with NX and EX writes the value and its expiry together, so no key is left
        // without a ttl between two calls; the context still names the command setnx.
        String result = getRedisClient().set(rediskey, redisVal, "NX".getBytes(), "EX".getBytes(), secs);
        return RedisCacheUtils.isOk(result);
      }
    }.execute(context);
  }

  public void setDataLoader(RDataLoader<T> dataLoader) {
    this.dataLoader = dataLoader;
  }

  /**
   * Shared read path for every public get overload: source selects the key variant, and loader,
   * when not null, handles misses.
   */
  private T get(final Source source, final RDataLoader<T> loader) {
    RCacheCommandContext context = new RCacheCommandContextBuilder().isRead()
        .setCommandType("get").build();
    final RBean<T> thisObject = this;
    return new RCacheCommand<T>(this) {
      public T doExecute(RCacheCommandContext ctx) {
        final byte[] redisKey = RBean.this.getRedisKey(source).getBytes();
        byte[] redisVal = getRedisClient().get(redisKey);
        // Records the resolved key on the context, because it depends on source and is only known
        // inside doExecute.
        ctx.setKey(new String(redisKey));
        T value = (T) SerializeUtils.deserialize(redisVal, Object.class);
        // cache miss: fall back to the loader and optionally store the loaded value
        if (null == value && loader != null) {
          try {
            loader.enContext(thisObject);
            // enContext hands this cache to the loader first; load is then called with the cache
            // name, not the resolved Redis key.
            value = loader.load(RBean.this.getName());
            if (null != value && loader.isAutoSaveAfterLoad()) {
              // Write-back goes through the public set as a separate write command with no ttl; a
              // null load result is returned as null and never stored.
              RBean.this.set(value);
            }
          } catch (OneCacheException e) {
            // OneCacheException passes through unchanged; any other exception, including one from
            // the write-back, is wrapped with the cache name in the message.
            throw e;
          } catch (Exception e) {
            throw new OneCacheException("exception threw when get value for key:" + RBean.this.getName(), e);
          }
        }
        return value;
      }
    }.execute(context);
  }
}
