/*
 * Base for loaders that fetch one value by string key through beforeLoad, doLoad and afterLoad, in
 * that order. A Guava Callable takes no argument, so the key travels in a static per-thread slot.
 * setKey must run on the same thread just before call(), which reads and then clears that slot.
 * call turns a null result into an absent Optional. It logs any loading exception and rethrows it
 * as an unchecked OneCacheException.
 */
package com.evvatro.framework.insight.plugin.onecache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataLoader<T> extends DataOperator<T> implements Callable<Optional<T>> {

  private static final Logger LOG = LoggerFactory.getLogger(DataLoader.class);

  //缓存load的key
  private static final ThreadLocal<String> keyThreadLocal = new ThreadLocal<>();

  /**
   * 子类无需覆写
   */
  public void setKey(String key) {
    keyThreadLocal.set(key);
  }

  @Override
  public final Optional<T> call() {
    try {
      String key = keyThreadLocal.get();
      // Throws NullPointerException when setKey was not called on this thread, or when the slot
      // was already cleared by an earlier call or load.
      Preconditions.checkNotNull(key, "context must not be null");

      Optional<T> t;
      try {
        T value = load(key);
        t = Optional.fromNullable(value);
      } catch (Exception e) {
        LOG.error(String.format("errors when loading data by key[%s]", key), e);
        throw new OneCacheException(String.format("errors when loading data by key[%s]", key), e);
      }

      return t;

    } finally {
      keyThreadLocal.remove();
    }
  }

  /**
   * 子类无需覆写
   */
  public T load(String key) throws Exception {
    try {
      Preconditions.checkNotNull(key, "key must not be null");

      // The hooks run around doLoad; if doLoad throws, afterLoad is skipped.
      beforeLoad(key);
      T data = doLoad(key);
      afterLoad(key, data);
      return data;
    } finally {
      keyThreadLocal.remove();
    }
  }

  /**
   * 子类按需覆写
   */
  protected void beforeLoad(String key) {
    // do nothing
  }

  /**
   * 子类实现，加载数据
   */
  protected abstract T doLoad(String key) throws Exception;

  /**
   * 子类按需覆写
   */
  protected void afterLoad(String key, T value) {
    // do nothing
  }

}
