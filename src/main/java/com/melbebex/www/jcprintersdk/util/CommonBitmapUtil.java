package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the code images.
 */
public class CommonBitmapUtil {

    /**
     * Scales the bitmap to exactly width x height without filtering, so code modules stay sharp
     * and transparent pixels stay transparent.
     */
    public static Bitmap flex(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, false);
    }
}
