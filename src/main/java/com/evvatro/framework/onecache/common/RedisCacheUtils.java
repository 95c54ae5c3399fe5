package com.evvatro.framework.onecache.common;

public class RedisCacheUtils {

    /**
     * 判断redis命令返回值文本是否为OK
     *
     * @param resp 命令返回值文本
     * @return 为OK返回true, 否则返回false
     */
    public static boolean isOk(String resp) {

        // Case-insensitive, and a null reply gives false instead of throwing.
        return "OK".equalsIgnoreCase(resp);
    }

}
