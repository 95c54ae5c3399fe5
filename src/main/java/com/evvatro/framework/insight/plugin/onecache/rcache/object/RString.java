/*
 * Stores a plain string under a Redis key through the string-typed client methods, implementing
 * the RObject get and set family. Each method builds an RCacheCommandContext that marks it read or
 * write, names the command type and, for writes, records the value length and any expiry. It then
 * runs its Redis call in an anonymous RCacheCommand via execute. The key is resolved inside
 * doExecute, through getRedisKey() or through getRedisKey(source) for a source-specific read.
 * RLong delegates to this class with its own cache type through the four-argument constructor.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.object;

import com.google.common.base.Preconditions;
import com.evvatro.commons.base.Source;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;
import com.evvatro.framework.onecache.common.LengthUtils;
import com.evvatro.framework.onecache.common.RedisCacheUtils;

/**
 * rstring
 */
public final class RString extends AbstractRCache<String> implements RObject<String> {

  public RString(String name) {
    this(name, "RSTR", null);
  }

  public RString(String name, Integer redisValueMaxSize) {
    this(name, "RSTR", redisValueMaxSize);
  }

  /**
   * Package-private constructor that lets code in this package choose the cache type with no size
   * limit.
   */
  RString(String name, String cacheType) {
    this(name, cacheType, null);
  }

  /**
   * Every constructor ends here; the public two-argument forms fix the type to "RSTR".
   */
  public RString(String name, String cacheType, Integer redisValueMaxSize) {
    super(name, cacheType, redisValueMaxSize);
  }

  @Override
  public String get() {
    RCacheCommandContext context = new RCacheCommandContextBuilder().isRead()
        .setCommandType("get").build();
    return new RCacheCommand<String>(this) {
      public String doExecute(RCacheCommandContext ctx) {
        String redisKey = RString.this.getRedisKey();
        // The client's result is passed back as is, and callers such as RLong.get check it for
        // null.
        return getRedisClient().get(redisKey);
      }
    }.execute(context);
  }

  public String get(final Source source) {
    RCacheCommandContext context = new RCacheCommandContextBuilder().isRead()
        .setCommandType("get").build();
    return new RCacheCommand<String>(this) {
      public String doExecute(RCacheCommandContext ctx) {
        String redisKey = RString.this.getRedisKey(source);
        String result = getRedisClient().get(redisKey);
        // Only the source-specific read records its resolved key on the context.
        ctx.setKey(redisKey);
        return result;
      }
    }.execute(context);
  }

  @Override
  public String getset(final String value) {
    Preconditions.checkNotNull(value, "value must not be null");
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(value))
        .setCommandType("getset").build();
    return new RCacheCommand<String>(this) {
      @Override
      public String doExecute(RCacheCommandContext ctx) {
        String redisKey = RString.this.getRedisKey();
        // GETSET stores the new value and returns the previous one in a single Redis call.
        return getRedisClient().getSet(redisKey, value);
      }
    }.execute(context);
  }

  @Override
  public void set(final String value) {
    Preconditions.checkNotNull(value, "value must not be null");
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(value))
        .setCommandType("set").build();
    new RCacheCommand<String>(this) {
      @Override
      public String doExecute(RCacheCommandContext ctx) {
        String redisKey = RString.this.getRedisKey();
        getRedisClient().set(redisKey, value);
        return "OK";
      }
    }.execute(context);
  }

  @Override
  public void set(final String value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    // Rejects a non-positive ttl because setex needs at least one second.
    Preconditions.checkArgument(ttl.toSeconds() > 0, "ttl must greaterThanOrEq 1 seconds");
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(value))
        .setExpire(ttl.toSeconds()).setCommandType("setex").build();
    new RCacheCommand<String>(this) {
      @Override
      public String doExecute(RCacheCommandContext ctx) {
        // Cast to int for setex; for example, a 3600 second ttl becomes secs 3600 and is also the
        // context's expire.
        int secs = (int) ttl.toSeconds();
        String redisKey = RString.this.getRedisKey();
        getRedisClient().setex(redisKey, secs, value);
        return "OK";
      }
    }.execute(context);
  }

  @Override
  public boolean setnx(final String value) {
    Preconditions.checkNotNull(value, "value must not be null");
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(value))
        .setCommandType("setnx").build();
    return new RCacheCommand<Boolean>(this) {
      @Override
      public Boolean doExecute(RCacheCommandContext ctx) {
        String redisKey = RString.this.getRedisKey();
        Long result = getRedisClient().setnx(redisKey, value);
        // Success means a positive reply, so an existing key or a null reply yields false.
        return null != result && result.intValue() > 0;
      }
    }.execute(context);
  }

  @Override
  public boolean setnx(final String value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    Preconditions.checkArgument(ttl.toSeconds() > 0, "ttl must greaterThanOrEq 1 seconds");
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(LengthUtils.getLength(value)).setExpire(ttl.toSeconds())
        .setCommandType("setnx").build();
    return new RCacheCommand<Boolean>(this) {
      @Override
      public Boolean doExecute(RCacheCommandContext ctx) {
        String rediskey = RString.this.getRedisKey();
        long secs = ttl.toSeconds();
        // SET with NX and EX writes the value and its expiry in one call; Redis replies OK only
        // when the key was absent, and RedisCacheUtils.isOk turns that reply into the boolean.
        String result = getRedisClient().set(rediskey, value, "NX", "EX", secs);
        return RedisCacheUtils.isOk(result);
      }
    }.execute(context);
  }

}
