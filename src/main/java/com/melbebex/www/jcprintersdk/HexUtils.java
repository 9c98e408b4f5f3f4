package com.melbebex.www.jcprintersdk;

/**
 * Hex text of a byte, as the BLE link logs it.
 */
public class HexUtils {
    public static String byteToHex(byte b, boolean upper) {
        return HexUtil.toHex(b, upper);
    }
}
