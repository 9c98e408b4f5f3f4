package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a dot string (format in jcImageSdkApi) into row frames grouped in blocks of 200 rows.
 */
public class PrintDataConverter {
    public static final int ROWS_PER_BLOCK = 200;

    /**
     * Exactly rows rows of bytesPerRow bytes (dots beyond the image are white, image dots beyond
     * them are dropped), one DataGenerator row frame each, in blocks of 200 rows (the last may
     * hold fewer).
     */
    public static List<List<List<Byte>>> convert(String dots, int bytesPerRow, int rows) {
        int colon = dots.indexOf(':');
        int x = dots.indexOf('x');
        int width = Integer.parseInt(dots.substring(0, x));
        int height = Integer.parseInt(dots.substring(x + 1, colon));
        List<List<List<Byte>>> blocks = new ArrayList<>();
        List<List<Byte>> block = null;
        for (int row = 0; row < rows; row++) {
            if (row % ROWS_PER_BLOCK == 0) {
                block = new ArrayList<>();
                blocks.add(block);
            }
            byte[] line = new byte[bytesPerRow];
            if (row < height) {
                int start = colon + 1 + row * width;
                for (int column = 0; column < Math.min(width, bytesPerRow * 8); column++) {
                    if (dots.charAt(start + column) == '1') {
                        line[column >> 3] |= (byte) (0x80 >> (column & 7));
                    }
                }
            }
            List<Byte> frame = new ArrayList<>();
            for (byte b : DataGenerator.generateRowFrame(row, line)) {
                frame.add(b);
            }
            block.add(frame);
        }
        return blocks;
    }
}
