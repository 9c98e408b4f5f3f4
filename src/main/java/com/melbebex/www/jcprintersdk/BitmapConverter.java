package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.util.Arrays;

/**
 * Turns a page bitmap into the 1-bit raster of the text command protocol's BITMAP command.
 * <p>
 * Layout: rows top to bottom, each row ceil(width / 8) bytes; within a byte the most significant
 * bit is the leftmost dot. A black dot is {@link #BLACK_BIT}, a white dot the other value; the
 * padding bits after the last dot of a row are white. A pixel is black when its grey level,
 * composited over white (so transparent is white), is at most {@link #THRESHOLD}.
 */
public class BitmapConverter {

    /** Bit value of a black (printed) dot; white dots and padding are 1. */
    public static final int BLACK_BIT = 0;
    /** Highest grey level (0 to 255) that prints black. */
    public static final int THRESHOLD = 127;

    /**
     * @param bitmap page, read from its top left; dots outside it (or all, when null) are white
     * @param width  dots per row
     * @param height rows
     * @return ceil(width / 8) * height bytes
     */
    public static byte[] processBitmap(Bitmap bitmap, int width, int height) {
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        // Start all white, then clear the bit of each black dot.
        Arrays.fill(data, (byte) 0xFF);
        if (bitmap == null) {
            return data;
        }
        int readWidth = Math.min(width, bitmap.getWidth());
        int readHeight = Math.min(height, bitmap.getHeight());
        int[] row = new int[Math.max(readWidth, 0)];
        for (int y = 0; y < readHeight; y++) {
            bitmap.getPixels(row, 0, readWidth, 0, y, readWidth, 1);
            for (int x = 0; x < readWidth; x++) {
                if (isBlack(row[x])) {
                    data[y * bytesPerRow + x / 8] &= (byte) ~(0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static boolean isBlack(int argb) {
        int alpha = argb >>> 24;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        int grey = (red * 299 + green * 587 + blue * 114) / 1000;
        // Composite over white: full transparency gives 255.
        int shown = (grey * alpha + 255 * (255 - alpha)) / 255;
        return shown <= THRESHOLD;
    }
}
