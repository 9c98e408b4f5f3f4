package com.melbebex.www.jcprintersdk.util;

/**
 * Byte helpers.
 */
public class ByteUtil {
    /**
     * The byte as unsigned, 0..255.
     */
    public static int byte2int(byte b) {
        return b & 0xFF;
    }

    /**
     * The bytes as upper-case hex pairs separated by spaces; "" for null.
     */
    public static String toHexLog(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
