package com.melbebex.www.jcprintersdk;

import com.google.zxing.MultiFormatWriter;
import com.melbebex.www.jcprintersdk.zxing.BarcodeFormat;
import com.melbebex.www.jcprintersdk.zxing.EncodeHintType;
import com.melbebex.www.jcprintersdk.zxing.WriterException;
import com.melbebex.www.jcprintersdk.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes any supported format into a grid of at least the requested size, backed by zxing.
 */
public class MultiFormatBarcodeWriter {

    /**
     * The grid is max(width, code width) wide and max(height, code height) high, with the code
     * centred. Invalid content throws IllegalArgumentException; an encoder failure throws
     * WriterException.
     */
    public BitGrid encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        try {
            return new BitGrid(new MultiFormatWriter().encode(contents, com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height, zxingHints(hints)));
        } catch (com.google.zxing.WriterException e) {
            throw new WriterException(e);
        }
    }

    /**
     * Maps the hints to zxing's hints of the same name. An error correction level is passed as
     * its name, other values unchanged.
     */
    static Map<com.google.zxing.EncodeHintType, Object> zxingHints(Map<EncodeHintType, ?> hints) {
        if (hints == null) {
            return null;
        }
        Map<com.google.zxing.EncodeHintType, Object> result = new HashMap<>();
        for (Map.Entry<EncodeHintType, ?> entry : hints.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ErrorCorrectionLevel) {
                value = ((ErrorCorrectionLevel) value).name();
            }
            result.put(com.google.zxing.EncodeHintType.valueOf(entry.getKey().name()), value);
        }
        return result;
    }
}
