package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.Code39Writer;

/**
 * Code 39 pattern encoder backed by zxing.
 */
public class Code39BarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new Code39Writer().encode(contents);
    }
}
