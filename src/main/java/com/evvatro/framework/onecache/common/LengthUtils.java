/*
 * Sums payload sizes: characters for strings and bytes for arrays, with null elements counting as
 * zero. The collection and map overloads add up their elements or keys plus values. A null array,
 * collection or map itself is iterated directly and throws NullPointerException.
 */
package com.evvatro.framework.onecache.common;

import java.util.Collection;
import java.util.Map;

public class LengthUtils {

    public static int getLength(String value) {
        if (value == null) {
            return 0;
        }
        // Counts UTF-16 chars, not encoded bytes, so "é" counts as 1.
        return value.length();
    }

    public static int getLength(byte[] value) {
        if (value == null) {
            return 0;
        }
        return value.length;
    }

    public static int getLength(String[] values) {
        int length = 0;
        for (String value : values) {
            length += getLength(value);
        }
        return length;
    }

    public static int getLength(byte[][] values) {
        int length = 0;
        for (byte[] value : values) {
            length += getLength(value);
        }
        return length;
    }

    /**
     * A distinct name is required because Collection<String> and Collection<byte[]> erase to the
     * same type as the getLength overload.
     */
    public static int getSLength(Collection<String> values) {
        int length = 0;
        for (String value : values) {
            length += getLength(value);
        }
        return length;
    }

    public static int getLength(Collection<byte[]> values) {
        int length = 0;
        for (byte[] value : values) {
            length += getLength(value);
        }
        return length;
    }

    public static int getLength(Map<byte[], byte[]> valueMap) {
        int length = 0;

        for (Map.Entry<byte[], byte[]> entry : valueMap.entrySet()) {
            // Both sides count, so a 3-byte key with a 5-byte value adds 8.
            length = length + getLength(entry.getKey()) + getLength(entry.getValue());
        }

        return length;
    }

    public static int getSLength(Map<String, String> valueMap) {
        int length = 0;

        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            length = length + getLength(entry.getKey()) + getLength(entry.getValue());
        }

        return length;
    }

    public static int getDLength(Map<byte[], Double> valueMap) {
        int length = 0;

        for (Map.Entry<byte[], Double> entry : valueMap.entrySet()) {

            // Each score adds a fixed Double.BYTES (8) whatever its value, so a 4-byte member adds
            // 12.
            length = length + getLength(entry.getKey()) + Double.BYTES;
        }

        return length;
    }

}
