package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Bitmap helpers for the page images.
 */
public class BitmapFileUtils {
    /**
     * A copy of src with the four margin bands (dots, of src as given: left, top, right, bottom)
     * painted white; src is not changed. dotsPerMm is not used, the margins being in dots.
     */
    public static Bitmap processingPictures(Bitmap src, int left, int top, int right, int bottom, int dotsPerMm) {
        Bitmap page = src.copy(Bitmap.Config.ARGB_8888, true);
        int width = page.getWidth();
        int height = page.getHeight();
        Canvas canvas = new Canvas(page);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(0, 0, left, height, white);
        canvas.drawRect(0, 0, width, top, white);
        canvas.drawRect(width - right, 0, width, height, white);
        canvas.drawRect(0, height - bottom, width, height, white);
        return page;
    }
}
