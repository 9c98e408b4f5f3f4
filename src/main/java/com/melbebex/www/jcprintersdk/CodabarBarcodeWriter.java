package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.CodaBarWriter;

/**
 * Codabar pattern encoder backed by zxing.
 */
public class CodabarBarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new CodaBarWriter().encode(contents);
    }
}
