/*
 * Stand-in written for this project for an outside image library no registry serves
 * (com.jingchen.jcimagesdk.jcImageSdkApi): thresholdImageData and imageMarginPro only. It ships
 * with the module.
 */
package com.jingchen.jcimagesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Page image to dot string. The dot string is ASCII: {@code <width>x<height>:} followed by
 * width × height characters row by row, '1' a black dot and '0' a white one.
 */
public class jcImageSdkApi {
    /**
     * The dot string of a Base64 PNG: a pixel is black when opaque enough (alpha at least 128)
     * and darker than threshold (luminance 0..255); transparent pixels are white. The other
     * arguments are not used.
     */
    public static byte[] thresholdImageData(String pngBase64, boolean b, double d, int threshold, int i) {
        byte[] png = Base64.decode(pngBase64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        StringBuilder dots = new StringBuilder(width * height + 16).append(width).append('x').append(height).append(':');
        for (int pixel : pixels) {
            int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            dots.append(Color.alpha(pixel) >= 128 && luminance < threshold ? '1' : '0');
        }
        return dots.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The dot string with the margin bands (dots) made white: left and right columns, top and
     * bottom rows. i and b are not used.
     */
    public static String imageMarginPro(String data, int left, int top, int right, int bottom, int i, boolean b) {
        int colon = data.indexOf(':');
        int x = data.indexOf('x');
        int width = Integer.parseInt(data.substring(0, x));
        int height = Integer.parseInt(data.substring(x + 1, colon));
        char[] dots = data.toCharArray();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                if (column < left || column >= width - right || row < top || row >= height - bottom) {
                    dots[colon + 1 + row * width + column] = '0';
                }
            }
        }
        return new String(dots);
    }
}
