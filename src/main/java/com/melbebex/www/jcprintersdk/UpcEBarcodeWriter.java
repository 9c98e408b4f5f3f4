package com.melbebex.www.jcprintersdk;

import com.google.zxing.oned.UPCEWriter;

/**
 * UPC-E pattern encoder backed by zxing.
 */
public class UpcEBarcodeWriter {

    /**
     * Returns the modules of the code, true for a bar, without quiet zone. Content the symbology
     * cannot hold throws IllegalArgumentException.
     */
    public boolean[] encode(String contents) {
        return new UPCEWriter().encode(contents);
    }
}
