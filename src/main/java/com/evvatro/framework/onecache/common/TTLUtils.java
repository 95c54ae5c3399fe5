/*
 * Accepts a TTL only when it is non-null, has a positive duration and has a unit; a zero duration
 * is rejected.
 */
package com.evvatro.framework.onecache.common;

import com.evvatro.commons.datetime.Time;

/**
 * <p>
 * TTL检查工具类
 * </p>
 */
public final class TTLUtils {

    private TTLUtils() {
    }

    public static boolean isValidTTL(Time ttl) {

        if (ttl == null) {
            return false;
        }

        if (ttl.getDuration() <= 0) {
            return false;
        }

        if (ttl.getUnit() == null) {
            return false;
        }

        return true;
    }

}
