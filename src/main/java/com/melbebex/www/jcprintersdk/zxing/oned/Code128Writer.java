package com.melbebex.www.jcprintersdk.zxing.oned;

/**
 * Code 128 pattern encoder backed by zxing.
 */
public class Code128Writer {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new com.google.zxing.oned.Code128Writer().encode(contents);
    }
}
