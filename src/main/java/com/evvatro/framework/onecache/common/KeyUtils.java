/*
 * Builds cache keys by joining parts with colons, so ("user","42") becomes "user:42".
 */
package com.evvatro.framework.onecache.common;

import com.google.common.base.Joiner;

/**
 * <p>
 * CacheKey工具类
 * </p>
 */
public class KeyUtils {

    public static String newKey(String... keyParts) {

        return Joiner.on(":").join(keyParts);
    }
}
