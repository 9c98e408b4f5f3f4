/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.common.ByteUtils); called members only.
 */
package com.dothantech.common;

/**
 * Byte array helpers.
 */
public class ByteUtils {
    public enum HexFormat {
        /** "0x01 0x02 ..." */
        WithOx,
        /** "01 02 ..." */
        Plain
    }

    /**
     * Copies src[srcFrom, srcTo) to dst starting at dstOffset; srcTo is an exclusive end index.
     */
    public static void copyRange(byte[] dst, int dstOffset, byte[] src, int srcFrom, int srcTo) {
        System.arraycopy(src, srcFrom, dst, dstOffset, srcTo - srcFrom);
    }

    public static void copyArray(byte[] dst, int dstOffset, byte[] src) {
        System.arraycopy(src, 0, dst, dstOffset, src.length);
    }

    public static String toHexString(byte[] data, int offset, int length, HexFormat format) {
        StringBuilder builder = new StringBuilder();
        for (int index = offset; index < offset + length; index++) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            if (format == HexFormat.WithOx) {
                builder.append("0x");
            }
            builder.append(String.format("%02X", data[index] & 0xff));
        }
        return builder.toString();
    }
}
