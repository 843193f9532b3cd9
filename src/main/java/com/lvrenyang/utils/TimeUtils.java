/*
 * Busy-waits, spinning on the wall clock, until the given milliseconds pass.
 */
package com.lvrenyang.utils;

/**
 * 时间相关工具类
 *
 */
public class TimeUtils {

    public static void WaitMs(long ms) {
        long start = System.currentTimeMillis();
        long current = start;
        // Zero or negative ms returns at once.
        while ((current - start) < ms) {
            current = System.currentTimeMillis();
        }
    }

}
