package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.EAN13Writer;

/**
 * EAN-13 pattern encoder backed by zxing.
 */
public class Ean13BarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new EAN13Writer().encode(contents);
    }
}
