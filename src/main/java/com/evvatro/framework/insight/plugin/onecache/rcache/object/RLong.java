/*
 * Keeps a signed long counter in Redis as its decimal text, so Redis INCRBY and DECRBY can change
 * it in place. Plain reads and writes go through an inner RString built with the same name, cache
 * type and size limit, converting with String.valueOf and Long.valueOf. incr and decr issue their
 * own commands on this object's key. For example, set(42L) stores "42", incr(5) then returns 47,
 * and get() returns 47.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.object;

import com.google.common.base.Preconditions;
import com.evvatro.commons.datetime.Time;
import com.evvatro.framework.insight.plugin.onecache.rcache.AbstractRCache;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommand;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContext;
import com.evvatro.framework.insight.plugin.onecache.rcache.RCacheCommandContextBuilder;

/**
 * long
 */
public final class RLong extends AbstractRCache<Long> implements RObject<Long> {

  public RLong(String name) {
    this(name, null);
  }

  public RLong(String name, Integer redisValueMaxSize) {
    super(name, "RLONG", redisValueMaxSize);
    // Built with the same arguments passed to super, so both objects start from the same name and
    // "RLONG" type when forming keys.
    rstring = new RString(name, "RLONG", redisValueMaxSize);
  }

  private RString rstring;

  /**
   * long必须使用原子操作
   *
   * @param n
   * @return
   */
  public Long incr(final long n) {
    // The size is recorded as Long.BYTES, 8, not the length of the stored text.
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite().setValueSize(Long.BYTES)
        .setCommandType("incrBy").build();
    return new RCacheCommand<Long>(this) {
      public Long doExecute(RCacheCommandContext ctx) {
        // Redis applies the change atomically and returns the new value; a missing key starts from
        // 0.
        return getRedisClient().incrBy(RLong.this.getRedisKey(), n);
      }
    }.execute(context);
  }

  /**
   * long必须使用原子操作
   *
   * @param n
   * @return
   */
  public Long decr(final long n) {
    RCacheCommandContext context = new RCacheCommandContextBuilder().isWrite()
        .setValueSize(Long.BYTES).setCommandType("decrBy").build();
    return new RCacheCommand<Long>(this) {
      public Long doExecute(RCacheCommandContext ctx) {
        return getRedisClient().decrBy(RLong.this.getRedisKey(), n);
      }
    }.execute(context);
  }

  @Override
  public Long get() {
    String result = rstring.get();
    if (null == result)
      return null;
    // Throws NumberFormatException if the key holds text that is not a long, such as a value
    // written by another cache type.
    return Long.valueOf(result);
  }

  @Override
  public Long getset(final Long value) {
    Preconditions.checkNotNull(value, "value must not be null");
    final String redisVal = String.valueOf(value);
    String result = rstring.getset(redisVal);
    if (null == result)
      return null;
    return Long.valueOf(result);
  }

  @Override
  public void set(final Long value) {
    Preconditions.checkNotNull(value, "value must not be null");
    final String redisVal = String.valueOf(value);
    rstring.set(redisVal);
  }

  @Override
  public void set(final Long value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    final String redisVal = String.valueOf(value);
    // The positive-ttl check is left to RString.set.
    rstring.set(redisVal, ttl);
  }

  @Override
  public boolean setnx(final Long value) {
    Preconditions.checkNotNull(value, "value must not be null");
    final String redisVal = String.valueOf(value);
    return rstring.setnx(redisVal);
  }

  @Override
  public boolean setnx(final Long value, final Time ttl) {
    Preconditions.checkNotNull(value, "value must not be null");
    Preconditions.checkNotNull(ttl, "ttl must not be null");
    final String redisVal = String.valueOf(value);
    return rstring.setnx(redisVal, ttl);
  }

}
