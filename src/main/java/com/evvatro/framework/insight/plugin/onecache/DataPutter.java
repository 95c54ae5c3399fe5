/*
 * Base for writers that store a cache value elsewhere through doPut. put runs doPut and then
 * clears the per-thread GCache reference. So getGcache inside doPut sees a cache only if the
 * caller set one on the same thread just before, as GCache.put does. isAutoSavedToLocal, true by
 * default, tells GCache whether to also keep the value in its local cache.
 */
package com.evvatro.framework.insight.plugin.onecache;

import com.evvatro.framework.insight.plugin.onecache.gcache.GCache;

public abstract class DataPutter<T> extends DataOperator<T> {

  private boolean isAutoSavedToLocal;
  /**
   * Per instance and per thread, so one putter shared by several caches sees whichever cache the
   * current caller set.
   */
  private ThreadLocal<GCache<T>> gcache = new ThreadLocal<>();

  public DataPutter() {
    this(true);
  }

  public DataPutter(boolean isAutoSavedToLocal) {
    this.isAutoSavedToLocal = isAutoSavedToLocal;
  }

  public GCache<T> getGcache() {
    return gcache.get();
  }

  public void setGcache(GCache<T> gcache) {
    this.gcache.set(gcache);
  }

  public final void put(String key, T value) {
    try {
      doPut(key, value);
    } finally {
      gcache.remove();
    }
  }

  /**
   * @return the isAutoSavedToLocal
   */
  public boolean isAutoSavedToLocal() {
    return isAutoSavedToLocal;
  }

  /**
   * 子类覆写，存储数据（定制自己的put逻辑）
   */
  public abstract void doPut(String key, T value);

}
