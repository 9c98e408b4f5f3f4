package com.melbebex.www.jcprintersdk;

import com.google.zxing.common.BitMatrix;

/**
 * Read-only grid of encoded modules, true for a dark module.
 */
public class BitGrid {
    public final int width;
    public final int height;
    private final BitMatrix matrix;

    BitGrid(BitMatrix matrix) {
        this.matrix = matrix;
        this.width = matrix.getWidth();
        this.height = matrix.getHeight();
    }

    /**
     * @param x column, 0 to width - 1
     * @param y row, 0 to height - 1
     * @return whether the module is dark
     */
    public boolean get(int x, int y) {
        return matrix.get(x, y);
    }
}
