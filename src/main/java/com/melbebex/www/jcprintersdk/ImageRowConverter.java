package com.melbebex.www.jcprintersdk;

import java.util.List;

/**
 * Row frames for PrintJobController; same contract as PrintDataConverter.convert.
 */
public class ImageRowConverter {
    public static List<List<List<Byte>>> toRows(String dots, int bytesPerRow, int rows) {
        return PrintDataConverter.convert(dots, bytesPerRow, rows);
    }
}
