package com.melbebex.www.jcprintersdk;

import java.util.Locale;

/**
 * String helpers of the type-99 engine.
 */
public class StringUtil {
    /** Trimmed and upper-case; null gives "". */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.US);
    }

    /** "AA:BB:CC:DD:EE:FF". */
    public static String formatMac(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", b1 & 0xff, b2 & 0xff, b3 & 0xff, b4 & 0xff,
                b5 & 0xff, b6 & 0xff);
    }

    /** Without NUL and other control characters, trimmed; null gives "". */
    public static String clean(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(s.length());
        for (int index = 0; index < s.length(); index++) {
            char c = s.charAt(index);
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }
}
