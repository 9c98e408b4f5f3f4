package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;

import java.util.LinkedList;

/**
 * A job of bitmaps, each printed as one label.
 */
public class BitmapJob implements PrintJob {
    /** A closed job takes no more printing. */
    public boolean closed;
    public boolean started;
    public LinkedList<Bitmap> bitmaps = new LinkedList<>();
}
