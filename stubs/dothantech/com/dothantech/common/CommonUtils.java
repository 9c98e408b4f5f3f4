/*
 * Replacement written for this project for outside code no registry serves
 * (com.dothantech.common.CommonUtils); called members only.
 */
package com.dothantech.common;

import android.os.Message;

/**
 * Message and hex helpers.
 */
public class CommonUtils {
    public enum HexFormat {
        /** "0x01 0x02 ..." */
        WithOx,
        /** "01 02 ..." */
        Plain
    }

    /** A new message with the same fields, safe to keep after the original is recycled. */
    public static Message copyMessage(Message m) {
        return m == null ? null : Message.obtain(m);
    }

    public static String toHexString(byte[] d, int offset, int length, HexFormat f) {
        return ByteUtils.toHexString(d, offset, length,
                f == HexFormat.WithOx ? ByteUtils.HexFormat.WithOx : ByteUtils.HexFormat.Plain);
    }
}
