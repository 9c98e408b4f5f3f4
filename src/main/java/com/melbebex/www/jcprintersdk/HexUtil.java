package com.melbebex.www.jcprintersdk;

import com.dothantech.common.CommonUtils;

/**
 * Hex text of one byte value.
 */
public class HexUtil {
    /** Two hex digits of value &amp; 0xFF, with "0x" in front for HexFormat.WithOx. */
    public static String toHex(int value, boolean upper, CommonUtils.HexFormat format) {
        String digits = toHex(value, upper);
        return format == CommonUtils.HexFormat.WithOx ? "0x" + digits : digits;
    }

    /** Exactly two hex digits of value &amp; 0xFF. */
    public static String toHex(int value, boolean upper) {
        return String.format(upper ? "%02X" : "%02x", value & 0xff);
    }
}
