package com.melbebex.www.jcprintersdk;

import java.util.Locale;

/**
 * String helpers of the BLE link.
 */
public class StringHelper {
    /** Null stays null. */
    public static String toUpperCase(String s) {
        return s == null ? null : s.toUpperCase(Locale.US);
    }

    /** Two nulls are equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
