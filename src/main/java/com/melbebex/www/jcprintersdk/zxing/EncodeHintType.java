package com.melbebex.www.jcprintersdk.zxing;

/**
 * Encoding hints. Each constant is passed to zxing as the hint of the same name.
 */
public enum EncodeHintType {
    /** Character set name, a String. */
    CHARACTER_SET,
    /** QR error correction, an {@link com.melbebex.www.jcprintersdk.zxing.qrcode.decoder.ErrorCorrectionLevel}. */
    ERROR_CORRECTION,
    /** Quiet zone, an Integer (0 = none). */
    MARGIN
}
