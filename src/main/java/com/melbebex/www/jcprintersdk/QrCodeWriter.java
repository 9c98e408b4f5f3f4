package com.melbebex.www.jcprintersdk;

import com.google.zxing.qrcode.QRCodeWriter;
import com.melbebex.www.jcprintersdk.zxing.BarcodeFormat;
import com.melbebex.www.jcprintersdk.zxing.EncodeHintType;
import com.melbebex.www.jcprintersdk.zxing.WriterException;

import java.util.Map;

/**
 * QR code encoder backed by zxing.
 */
public class QrCodeWriter {

    /**
     * The grid is max(requested, module count) on each side, with the code centred and scaled by
     * a whole factor. Content too long for a QR code throws WriterException.
     */
    public BitGrid encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        try {
            return new BitGrid(new QRCodeWriter().encode(contents, com.google.zxing.BarcodeFormat.valueOf(format.name()), width, height, MultiFormatBarcodeWriter.zxingHints(hints)));
        } catch (com.google.zxing.WriterException e) {
            throw new WriterException(e);
        }
    }
}
