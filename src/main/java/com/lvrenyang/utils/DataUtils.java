/*
 * Concatenates byte arrays in two passes: the first sums the lengths to size the result, and the
 * second copies each part at a running offset.
 */
package com.lvrenyang.utils;

/**
 * Byte array helpers.
 */
public class DataUtils {

    /**
     * Concatenates the arrays in order; null entries are skipped.
     */
    public static byte[] byteArraysToBytes(byte[][] data) {
        int length = 0;
        for (byte[] part : data) {
            if (part != null) {
                // Null parts add nothing, so {1,2}, null, {3} gives length 3 and the result
                // {1,2,3}.
                length += part.length;
            }
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : data) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }
}
