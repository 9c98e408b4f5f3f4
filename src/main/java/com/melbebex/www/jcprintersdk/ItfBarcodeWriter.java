package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.ITFWriter;

/**
 * ITF (interleaved 2 of 5) pattern encoder backed by zxing.
 */
public class ItfBarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new ITFWriter().encode(contents);
    }
}
