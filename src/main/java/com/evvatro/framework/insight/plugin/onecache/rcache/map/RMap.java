/*
 * Declares the read and remove operations that each map cache implements over string keys, with T
 * as the stored value type.
 */
package com.evvatro.framework.insight.plugin.onecache.rcache.map;

import java.util.List;
import java.util.Map;

public interface RMap<T> {

    T get(String key);

    List<T> get(String[] keys);

    boolean containsKey(String key);

    Map<String, T> getAll();

    Long remove(String key);
}
