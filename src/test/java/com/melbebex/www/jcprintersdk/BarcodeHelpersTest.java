/*
 * Exercises the barcode helpers on Robolectric without a printer connection. checkBarcodeFormat
 * gets valid and broken samples for types 20 to 28, and its result code is compared. Bitmaps from
 * generateBarcode and EncodeUtil.createBarcode are checked by counting dark pixels in row bands
 * with the dark helper, which shows where bars, text and blank margins fall.
 */
package com.melbebex.www.jcprintersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.util.EncodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PrinterManager.checkBarcodeFormat and generateBarcode, as the plugin's caller uses them.
 * Codes: 0 ok, 1 illegal character, 2 wrong length, 3 wrong check digit, 4 blank, -1 other type.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeHelpersTest {

    private final PrinterManager pm = new PrinterManager(new Callback() {
        @Override public void onConnectSuccess(String address, int connectionType) { }
        @Override public void onDisConnect() { }
        @Override public void onHeartDisConnect() { }
        @Override public void onPrinterIsFree(int state) { }
        @Override public void onCoverStatus(int state) { }
        @Override public void onElectricityChange(int level) { }
        @Override public void onPaperStatus(int state) { }
    });

    @Test
    public void blankContentIs4() {
        assertEquals(4, pm.checkBarcodeFormat(null, 20));
        // Type 99 is outside 20 to 28 yet still gives 4, so blank content is detected before the
        // type is checked.
        assertEquals(4, pm.checkBarcodeFormat("   ", 99));
    }

    @Test
    public void typeOutside20To28IsMinus1() {
        assertEquals(-1, pm.checkBarcodeFormat("123", 19));
    }

    @Test
    public void eanUpcLengthsAndCheckDigits() {
        // For UPC-A 036000291452, the odd positions give 0+6+0+2+1+5 = 14, and 14 x 3 = 42. Adding
        // the even positions 3+0+0+9+4 = 16 gives 58, so the check digit is 2; the same code
        // ending in 3 must give 3.
        assertEquals(0, pm.checkBarcodeFormat("036000291452", 21));  // UPC-A
        assertEquals(3, pm.checkBarcodeFormat("036000291453", 21));
        assertEquals(0, pm.checkBarcodeFormat("01234565", 22));      // UPC-E
        assertEquals(3, pm.checkBarcodeFormat("01234566", 22));
        // EAN-13 weights alternate 1 and 3 from the left: 4+0+0+18+3+24+1+9+3+9+9+9 = 89, so the
        // thirteenth digit must be 1.
        assertEquals(0, pm.checkBarcodeFormat("4006381333931", 23)); // EAN-13
        assertEquals(0, pm.checkBarcodeFormat("400638133393", 23));  // no check digit
        assertEquals(2, pm.checkBarcodeFormat("40063813339310", 23));
        assertEquals(1, pm.checkBarcodeFormat("40063813339A", 23));
        // EAN-8 weights start with 3: 27+6+9+8+15+0+21 = 86, so the check digit is 4.
        assertEquals(0, pm.checkBarcodeFormat("96385074", 24));      // EAN-8
        assertEquals(0, pm.checkBarcodeFormat("123", 24));           // padded
    }

    @Test
    public void code39Code93CodabarCharacterSets() {
        assertEquals(0, pm.checkBarcodeFormat("CODE-39 $/+%.", 25));
        assertEquals(0, pm.checkBarcodeFormat("CODE-93 $/+%.", 26));
        // Codabar accepts digits and - $ : / . +, while a letter such as X gives 1.
        assertEquals(0, pm.checkBarcodeFormat("12-34$5:6/7.8+", 27));
        assertEquals(1, pm.checkBarcodeFormat("12X34", 27));
    }

    @Test
    public void itfTakesDigitsOnly() {
        assertEquals(0, pm.checkBarcodeFormat("123456", 28));
        assertEquals(0, pm.checkBarcodeFormat("12345", 28));  // a leading 0 makes it even
        assertEquals(1, pm.checkBarcodeFormat("12A456", 28));
    }

    @Test
    public void code128PrintableAsciiOnly() {
        assertEquals(0, pm.checkBarcodeFormat(" !azAZ09~", 20));
        // U+00E9 lies outside printable ASCII, so Code 128 rejects it.
        assertEquals(1, pm.checkBarcodeFormat("caf\u00e9", 20));
    }

    @Test
    public void generateCode128WithTextBelow() {
        Bitmap b = pm.generateBarcode("ABC-123", "", 20, 300, 100, 10, 20, 0);
        assertEquals(300, b.getWidth());
        assertEquals(100, b.getHeight());
        // Row 40 lies inside the bars, so its dark count is the yardstick for the other bands.
        int barRow = dark(b, 40, 41);
        assertTrue(barRow > 50 && barRow < 250);
        // Bars are vertical stripes, so each of rows 30 to 49 must match row 40 exactly.
        assertEquals(20 * barRow, dark(b, 30, 50));      // whole-height bars
        int text = dark(b, 72, 90);
        // The band of rows 72 to 89 must hold some ink but less than half of 18 bar rows, e.g.
        // below 1080 when a bar row has 120 dark pixels.
        assertTrue(text > 0 && text < 18 * barRow / 2);  // sparse glyphs, not bars
        assertEquals(0, dark(b, 0, 10) + dark(b, 90, 100)); // margin
    }

    @Test
    public void generateCode128WithTextAbove() {
        Bitmap b = pm.generateBarcode("ABC-123", "", 20, 300, 100, 10, 20, 1);
        // With text above, the bars move down: row 60 and rows 72 to 89 are bars, while the glyphs
        // sit in rows 12 to 29.
        int barRow = dark(b, 60, 61);
        assertEquals(18 * barRow, dark(b, 72, 90));
        int text = dark(b, 12, 30);
        assertTrue(text > 0 && text < 18 * barRow / 2);
    }

    @Test
    public void generateOtherTypeIsBlank() {
        Bitmap b = pm.generateBarcode("036000291452", "", 21, 300, 100, 0, 20, 0);
        assertEquals(300, b.getWidth());
        assertEquals(100, b.getHeight());
        // A valid UPC-A code still yields a canvas of the requested size without a single dark
        // pixel.
        assertEquals(0, dark(b, 0, 100));
    }

    @Test
    public void ean13AtTwiceTheStandardWidthFillsTheBarArea() {
        // 190 = 2 x 95 modules: the first digit takes 20 pixels, the bars 170
        Bitmap b = EncodeUtil.createBarcode("4006381333931", EncodeUtil.EAN_13, 190, 100, 10, 20, 0);
        assertEquals(190, b.getWidth());
        int first = -1;
        int last = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            // Any opaque pixel counts here, dark or not; the ternary keeps the first hit while
            // last follows every hit.
            if (Color.alpha(b.getPixel(x, 10)) > 128) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        assertEquals(20, first);
        // Bars start right after the 20-pixel first digit and run to the final column, with no
        // right margin.
        assertEquals(189, last);
    }

    /** Opaque dark pixels in rows y0 (inclusive) to y1 (exclusive). */
    private static int dark(Bitmap b, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Transparent background is never counted; an opaque pixel counts when its channel
                // sum is under 384, an average below 128.
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                    n++;
                }
            }
        }
        return n;
    }
}
