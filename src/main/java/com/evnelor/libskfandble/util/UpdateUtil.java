package com.evnelor.libskfandble.util;

/**
 * Two shared public counters, both starting at zero, with no synchronization.
 */
public class UpdateUtil {
    public static int sucCount = 0;
    public static int allCount = 0;
}
