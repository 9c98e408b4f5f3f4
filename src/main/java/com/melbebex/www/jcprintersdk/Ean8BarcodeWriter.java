package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.EAN8Writer;

/**
 * EAN-8 pattern encoder backed by zxing.
 */
public class Ean8BarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new EAN8Writer().encode(contents);
    }
}
