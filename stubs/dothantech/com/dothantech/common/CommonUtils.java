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
    public static Message copyMessage(Message message) {
        return message == null ? null : Message.obtain(message);
    }

    public static String toHexString(byte[] data, int offset, int length, HexFormat format) {
        return ByteUtils.toHexString(data, offset, length,
                format == HexFormat.WithOx ? ByteUtils.HexFormat.WithOx : ByteUtils.HexFormat.Plain);
    }
}
