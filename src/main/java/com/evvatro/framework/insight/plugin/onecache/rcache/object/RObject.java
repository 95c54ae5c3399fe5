package com.evvatro.framework.insight.plugin.onecache.rcache.object;

import com.evvatro.commons.datetime.Time;

/**
 * 对象接口
 *
 * @param <T>
 */
interface RObject<T> {

  /**
   * 获取内容
   * 
   * @return
   */
  T get();

  /**
   * 获取原数据，并修改数据
   * 
   * @param value
   * @return
   */
  T getset(T value);

  /**
   * 设置内容
   * 
   * @param value
   */
  void set(T value);

  /**
   * 设置内容
   * 
   * @param value
   * @param ttl
   */
  void set(T value, Time ttl);

  /**
   * 设置内容，当不存在的时候
   * 
   * @param value
   */
  boolean setnx(T value);

  /**
   * 设置内容，当不存在的时候
   * 
   * @param value
   * @param ttl
   */
  boolean setnx(T value, Time ttl);

}
