package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws label pages. All lengths are printer dots.
 * <p>
 * A page is drawn in its own orientation: startPage attaches a white width x height bitmap to the
 * caller's canvas, the draw methods draw on that canvas, and endPage returns the page turned
 * clockwise by the page rotation, as the print head takes it. One page is drawn at a time; it is
 * kept here because endPage gets no canvas.
 * <p>
 * Text, codes and bitmaps are placed in a box (x, y, width, height) of the page and turned
 * clockwise by their own rotation (0, 90, 180 or 270; other values count as 0) inside that box:
 * at 90 and 270 the content is laid out in a height x width frame that then fills the box. A null
 * canvas draws nothing.
 * <p>
 * Shapes are black. Each shape has a short form and a long form that adds a dash pattern (dash
 * length, gap length) after the line thickness. A line is dashed when both pattern lengths are
 * above 0, or when its line type is not {@link #LINE_SOLID} (then dashes and gaps are
 * {@link #DASH_FACTOR} times the thickness). A shape whose fill value is {@link #FILL} is filled;
 * otherwise its outline is drawn inside its box.
 */
public class CommonDraw {

    /** Text alignment values of drawText; other values align left. */
    public static final byte ALIGN_LEFT = 0;
    public static final byte ALIGN_CENTER = 1;
    public static final byte ALIGN_RIGHT = 2;

    /** Text style values of drawText; other values (1 included) keep the font as given. */
    public static final int STYLE_BOLD = 2;
    public static final int STYLE_ITALIC = 3;
    public static final int STYLE_BOLD_ITALIC = 4;

    /** Line type of a solid line; any other value draws dashes. */
    public static final int LINE_SOLID = 0;
    /** Fill value of a filled shape; any other value draws the outline. */
    public static final int FILL = 1;
    /** Dash and gap length of a dashed line without pattern, in line thicknesses. */
    public static final int DASH_FACTOR = 3;

    /** The page being drawn, in its own orientation. */
    private static Bitmap currentPage;

    /**
     * Starts a white width x height page and attaches it to the canvas. The rotation is applied by
     * endPage.
     */
    public static void startPage(Canvas canvas, int width, int height, int rotation) {
        currentPage = whitePage(width, height);
        if (canvas != null) {
            canvas.setBitmap(currentPage);
        }
    }

    /**
     * Returns a copy of the current page turned clockwise by rotation: width x height at 0 and
     * 180 degrees, height x width at 90 and 270. Without a started page a white page of the given
     * size is used.
     */
    public static Bitmap endPage(int width, int height, int rotation) {
        Bitmap page = currentPage != null ? currentPage : whitePage(width, height);
        return rotate(page, rotation);
    }

    /**
     * Whether the margins do not fit the page: a negative margin, or left + right not below the
     * width, or top + bottom not below the height (so an empty page is refused too). Margins and
     * size are both in the page's own orientation, so the rotation does not change the result.
     */
    public static boolean marginError(int rotation, int left, int top, int right, int bottom, int width, int height) {
        return left < 0 || top < 0 || right < 0 || bottom < 0
                || left + right >= width || top + bottom >= height;
    }

    /**
     * Draws text in a box with a font looked up by family name (null or unknown gives the default
     * font).
     *
     * @see #drawText(Canvas, String, int, int, int, int, int, int, float, byte, int, int, boolean, Typeface)
     */
    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int fontSize, int letterSpacing,
                                float lineSpacing, byte align, int rotation, int style, boolean autoWrap, String fontName) {
        drawText(canvas, text, x, y, width, height, fontSize, letterSpacing, lineSpacing, align, rotation, style, autoWrap,
                Typeface.create(fontName, Typeface.NORMAL));
    }

    /**
     * Draws text in a box, from its top. Lines break at line feeds and, with autoWrap, where the
     * next character would pass the box width (after the last space when there is one). Text
     * beyond the box is not cut.
     *
     * @param fontSize      font size (text height)
     * @param letterSpacing extra space between characters
     * @param lineSpacing   line distance as a factor of the font height, 1 = normal
     * @param align         {@link #ALIGN_LEFT}, {@link #ALIGN_CENTER} or {@link #ALIGN_RIGHT}
     * @param rotation      clockwise turn of the text inside its box
     * @param style         {@link #STYLE_BOLD}, {@link #STYLE_ITALIC}, {@link #STYLE_BOLD_ITALIC}, or the font as given
     * @param typeface      font, null for the default
     */
    public static void drawText(Canvas canvas, String text, int x, int y, int width, int height, int fontSize, int letterSpacing,
                                float lineSpacing, byte align, int rotation, int style, boolean autoWrap, Typeface typeface) {
        if (canvas == null || text == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (style == STYLE_BOLD || style == STYLE_ITALIC || style == STYLE_BOLD_ITALIC) {
            // Typeface.BOLD, ITALIC and BOLD_ITALIC are 1, 2 and 3.
            typeface = Typeface.create(typeface, style - 1);
        }
        paint.setTypeface(typeface);
        paint.setTextSize(fontSize);
        if (fontSize > 0) {
            // Letter spacing is given to the paint in ems.
            paint.setLetterSpacing(letterSpacing / (float) fontSize);
        }
        int frameWidth = isQuarterTurn(rotation) ? height : width;
        float anchorX;
        if (align == ALIGN_CENTER) {
            paint.setTextAlign(Paint.Align.CENTER);
            anchorX = frameWidth / 2f;
        } else if (align == ALIGN_RIGHT) {
            paint.setTextAlign(Paint.Align.RIGHT);
            anchorX = frameWidth;
        } else {
            paint.setTextAlign(Paint.Align.LEFT);
            anchorX = 0;
        }
        List<String> lines = breakLines(text, paint, frameWidth, autoWrap);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = (fm.descent - fm.ascent) * lineSpacing;
        canvas.save();
        enterBox(canvas, x, y, width, height, rotation);
        float baseline = -fm.ascent;
        for (String line : lines) {
            canvas.drawText(line, anchorX, baseline, paint);
            baseline += lineHeight;
        }
        canvas.restore();
    }

    /**
     * Draws a one-dimensional code from {@link EncodeUtil#createBarcode} at the top left of its
     * box. A code that needs more than the box width keeps its own width. Nothing is drawn when
     * the box starts beyond the page.
     *
     * @param type         {@link EncodeUtil#CODE_128} to {@link EncodeUtil#ITF}
     * @param textSize     font size of the text under or over the bars, 0 for none
     * @param textHeight   height of the text band
     * @param textPosition 0 text below, 1 text above, 2 no text band
     * @param rotation     clockwise turn of the code inside its box
     * @param pageWidth    page width, in the page's own orientation
     * @param pageHeight   page height, in the page's own orientation
     */
    public static void drawBarCode(Canvas canvas, String content, int type, int x, int y, int width, int height, int textSize,
                                   int textHeight, int textPosition, int rotation, int pageWidth, int pageHeight) {
        if (canvas == null || x >= pageWidth || y >= pageHeight) {
            return;
        }
        boolean quarterTurn = isQuarterTurn(rotation);
        Bitmap code = EncodeUtil.createBarcode(content, type, quarterTurn ? height : width, quarterTurn ? width : height,
                textSize, textHeight, textPosition);
        drawCode(canvas, code, x, y, width, height, rotation);
    }

    /**
     * Draws a QR code from {@link EncodeUtil#createQrCode} in a width x width box. A code that
     * needs more modules than the width keeps its own size.
     */
    public static void drawQrCode(Canvas canvas, String content, int x, int y, int width, int rotation) {
        if (canvas == null) {
            return;
        }
        drawCode(canvas, EncodeUtil.createQrCode(content, width, null), x, y, width, width, rotation);
    }

    /**
     * Draws the bitmap scaled (filtered) to fill its box, turned clockwise by rotation inside it.
     * Transparent pixels leave the page white.
     */
    public static void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int width, int height, int rotation) {
        if (canvas == null || bitmap == null) {
            return;
        }
        boolean quarterTurn = isQuarterTurn(rotation);
        canvas.save();
        enterBox(canvas, x, y, width, height, rotation);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, quarterTurn ? height : width, quarterTurn ? width : height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /**
     * Draws a line from (x1, y1) to (x2, y2).
     */
    public static void drawLine(Canvas canvas, int x1, int y1, int x2, int y2, int thickness, int lineType) {
        drawLine(canvas, x1, y1, x2, y2, thickness, 0, 0, lineType);
    }

    /**
     * Draws a line from (x1, y1) to (x2, y2) with a dash pattern.
     */
    public static void drawLine(Canvas canvas, int x1, int y1, int x2, int y2, int thickness, int dash, int gap, int lineType) {
        if (canvas == null) {
            return;
        }
        canvas.drawLine(x1, y1, x2, y2, shapePaint(thickness, dash, gap, lineType, 0));
    }

    /**
     * Draws a rectangle with rounded corners of the given radius.
     */
    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int thickness, int lineType, int fill) {
        drawRoundRect(canvas, x, y, width, height, radius, thickness, 0, 0, lineType, fill);
    }

    /**
     * Draws a rectangle with rounded corners of the given radius, with a dash pattern.
     */
    public static void drawRoundRect(Canvas canvas, int x, int y, int width, int height, int radius, int thickness, int dash, int gap,
                                     int lineType, int fill) {
        if (canvas == null) {
            return;
        }
        canvas.drawRoundRect(shapeBox(x, y, width, height, thickness, fill), radius, radius, shapePaint(thickness, dash, gap, lineType, fill));
    }

    /**
     * Draws a circle round (centerX, centerY); the outline stays inside the radius. Its line is
     * solid.
     */
    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radius, int thickness, int fill) {
        drawCircle(canvas, centerX, centerY, radius, thickness, 0, 0, fill);
    }

    /**
     * Draws a circle round (centerX, centerY) with a dash pattern.
     */
    public static void drawCircle(Canvas canvas, int centerX, int centerY, int radius, int thickness, int dash, int gap, int fill) {
        if (canvas == null) {
            return;
        }
        float r = fill == FILL ? radius : radius - thickness / 2f;
        canvas.drawCircle(centerX, centerY, r, shapePaint(thickness, dash, gap, LINE_SOLID, fill));
    }

    /**
     * Draws the oval that fits the box.
     */
    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int thickness, int lineType, int fill) {
        drawOval(canvas, x, y, width, height, thickness, 0, 0, lineType, fill);
    }

    /**
     * Draws the oval that fits the box, with a dash pattern.
     */
    public static void drawOval(Canvas canvas, int x, int y, int width, int height, int thickness, int dash, int gap, int lineType, int fill) {
        if (canvas == null) {
            return;
        }
        canvas.drawOval(shapeBox(x, y, width, height, thickness, fill), shapePaint(thickness, dash, gap, lineType, fill));
    }

    /**
     * Draws a rectangle.
     */
    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int thickness, int lineType, int fill) {
        drawRectangle(canvas, x, y, width, height, thickness, 0, 0, lineType, fill);
    }

    /**
     * Draws a rectangle with a dash pattern.
     */
    public static void drawRectangle(Canvas canvas, int x, int y, int width, int height, int thickness, int dash, int gap, int lineType, int fill) {
        if (canvas == null) {
            return;
        }
        canvas.drawRect(shapeBox(x, y, width, height, thickness, fill), shapePaint(thickness, dash, gap, lineType, fill));
    }

    /**
     * Returns a transparent width x height bitmap holding the code from
     * {@link EncodeUtil#createBarcode} inside a blank border.
     *
     * @param extraContent   text shown instead of the content when not blank
     * @param margin         blank border on each side
     * @param barcodeFormat  font size and height of the text band, 0 for no text
     * @param labelTextAlign text position: 0 below, 1 above, 2 no text band
     */
    public static Bitmap generateEmptyBarCode(String content, String extraContent, int type, int width, int height, int margin,
                                              int barcodeFormat, int labelTextAlign) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int codeWidth = width - 2 * margin;
        int codeHeight = height - 2 * margin;
        if (codeWidth > 0 && codeHeight > 0) {
            Bitmap code = EncodeUtil.createBarcode(content, extraContent, type, codeWidth, codeHeight, barcodeFormat, barcodeFormat, labelTextAlign);
            if (code != null) {
                new Canvas(bitmap).drawBitmap(code, null, new Rect(margin, margin, margin + code.getWidth(), margin + code.getHeight()), null);
            }
        }
        return bitmap;
    }

    private static Bitmap whitePage(int width, int height) {
        // A page has at least one dot each way; marginError refuses such a page.
        Bitmap page = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        return page;
    }

    /**
     * Returns a new bitmap turned clockwise by 90, 180 or 270 degrees, or an unturned copy.
     */
    private static Bitmap rotate(Bitmap page, int rotation) {
        int w = page.getWidth();
        int h = page.getHeight();
        int[] src = new int[w * h];
        page.getPixels(src, 0, w, 0, 0, w, h);
        int[] dst = new int[w * h];
        boolean quarterTurn = isQuarterTurn(rotation);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int index;
                if (rotation == 90) {
                    // The left column becomes the top row.
                    index = x * h + (h - 1 - y);
                } else if (rotation == 180) {
                    index = (h - 1 - y) * w + (w - 1 - x);
                } else if (rotation == 270) {
                    // The right column becomes the top row.
                    index = (w - 1 - x) * h + y;
                } else {
                    index = y * w + x;
                }
                dst[index] = src[y * w + x];
            }
        }
        int outWidth = quarterTurn ? h : w;
        int outHeight = quarterTurn ? w : h;
        Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        out.setPixels(dst, 0, outWidth, 0, 0, outWidth, outHeight);
        return out;
    }

    private static boolean isQuarterTurn(int rotation) {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Moves the canvas origin into the box and turns it clockwise, so the frame (width x height,
     * or height x width at 90 and 270 degrees) fills the box.
     */
    private static void enterBox(Canvas canvas, int x, int y, int width, int height, int rotation) {
        canvas.translate(x, y);
        if (rotation == 90) {
            canvas.translate(width, 0);
            canvas.rotate(90);
        } else if (rotation == 180) {
            canvas.translate(width, height);
            canvas.rotate(180);
        } else if (rotation == 270) {
            canvas.translate(0, height);
            canvas.rotate(270);
        }
    }

    /**
     * Draws a code bitmap unscaled at the frame origin of its box, without filtering.
     */
    private static void drawCode(Canvas canvas, Bitmap code, int x, int y, int width, int height, int rotation) {
        if (code == null) {
            return;
        }
        canvas.save();
        enterBox(canvas, x, y, width, height, rotation);
        canvas.drawBitmap(code, null, new Rect(0, 0, code.getWidth(), code.getHeight()), null);
        canvas.restore();
    }

    /**
     * Splits the text at line feeds and, with autoWrap, where a line reaches maxWidth.
     */
    private static List<String> breakLines(String text, Paint paint, int maxWidth, boolean autoWrap) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            if (!autoWrap || paragraph.isEmpty()) {
                lines.add(paragraph);
                continue;
            }
            int start = 0;
            while (start < paragraph.length()) {
                // At least one character per line, so a box narrower than a character still ends.
                int end = start + Math.max(1, paint.breakText(paragraph, start, paragraph.length(), true, maxWidth, null));
                if (end < paragraph.length()) {
                    int space = paragraph.lastIndexOf(' ', end);
                    if (space > start) {
                        lines.add(paragraph.substring(start, space));
                        start = space + 1;
                        continue;
                    }
                }
                lines.add(paragraph.substring(start, end));
                start = end;
            }
        }
        return lines;
    }

    /**
     * The box of a filled shape, or the box inset by half the thickness so the outline stays
     * inside it.
     */
    private static RectF shapeBox(int x, int y, int width, int height, int thickness, int fill) {
        float inset = fill == FILL ? 0 : thickness / 2f;
        return new RectF(x + inset, y + inset, x + width - inset, y + height - inset);
    }

    private static Paint shapePaint(int thickness, int dash, int gap, int lineType, int fill) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        if (fill == FILL) {
            paint.setStyle(Paint.Style.FILL);
            return paint;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        if (dash <= 0 || gap <= 0) {
            if (lineType == LINE_SOLID) {
                return paint;
            }
            dash = DASH_FACTOR * Math.max(thickness, 1);
            gap = dash;
        }
        paint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, 0));
        return paint;
    }
}
