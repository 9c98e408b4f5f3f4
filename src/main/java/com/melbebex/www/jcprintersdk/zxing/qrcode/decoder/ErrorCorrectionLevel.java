package com.melbebex.www.jcprintersdk.zxing.qrcode.decoder;

/**
 * QR error correction levels, from L (about 7% recovery) to H (about 30%). Passed to zxing by
 * name.
 */
public enum ErrorCorrectionLevel {
    L,
    M,
    Q,
    H
}
