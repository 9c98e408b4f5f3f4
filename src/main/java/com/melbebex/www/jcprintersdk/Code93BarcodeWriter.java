package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.Code93Writer;

/**
 * Code 93 pattern encoder backed by zxing.
 */
public class Code93BarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new Code93Writer().encode(contents);
    }
}
