package com.melbebex.www.jcprintersdk;

import com.dothantech.common.CommonUtils;

/**
 * Hex text of one byte value.
 */
public class HexUtil {
    /** Two hex digits of v &amp; 0xFF, with "0x" in front for HexFormat.WithOx. */
    public static String toHex(int v, boolean upper, CommonUtils.HexFormat f) {
        String digits = toHex(v, upper);
        return f == CommonUtils.HexFormat.WithOx ? "0x" + digits : digits;
    }

    /** Exactly two hex digits of v &amp; 0xFF. */
    public static String toHex(int v, boolean upper) {
        return String.format(upper ? "%02X" : "%02x", v & 0xff);
    }
}
