package com.melbebex.www.jcprintersdk.zxing;

/**
 * Barcode formats the SDK encodes. Each constant is passed to zxing as the format of the same
 * name.
 */
public enum BarcodeFormat {
    QR_CODE,
    UPC_A,
    UPC_E,
    EAN_13,
    EAN_8,
    CODE_39,
    CODE_93,
    CODE_128,
    CODABAR,
    ITF
}
