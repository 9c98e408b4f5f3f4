package io.aldemex.uniplugin.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures views as bitmaps for printing.
 */
public class ScreenShotUtils {

    /**
     * Draws the laid-out view into a new ARGB_8888 bitmap of its size. Areas the view leaves
     * undrawn stay transparent. A view of zero size makes Bitmap.createBitmap throw.
     */
    public static Bitmap viewConversionBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Returns the bitmap scaled (filtered) to exactly width x height.
     */
    public static Bitmap imageScale(Bitmap src, int width, int height) {
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
