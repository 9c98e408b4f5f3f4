package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap to text.
 */
public class Base64BitmapUtil {
    /**
     * The bitmap as PNG in Base64 (no line breaks).
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
