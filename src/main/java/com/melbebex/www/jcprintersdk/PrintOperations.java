/*
 * Splits a printer type's print work into job calls that take the link's output and input streams
 * plus a PrintCallback (commitPrint, endJob, cancelJob), and drawing calls that paint onto an
 * Android Canvas. Page set-up comes in two forms: startPage with sizes and margins, and startPage
 * with the canvas; endPage takes only the rotation. Most shapes have two overloads, the longer one
 * adding dashOn and dashOff lengths for dashed strokes.
 */
package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A printer's print handler: page set-up, drawing on the page canvas and the print job. Lengths
 * are in millimetres.
 */
public interface PrintOperations {
    /**
     * Describes the page by its size and four margins, apart from the canvas overload below.
     */
    void startPage(double width, double height, int rotation, double marginLeft, double marginTop, double marginRight, double marginBottom);

    void setStatus(int status);

    /**
     * firstCommit marks the first commit of a job; the streams and callback come in as arguments
     * on every job call rather than being held by the handler.
     */
    void commitPrint(boolean firstCommit, int copies, int rotation, String protocolVersion, OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    /**
     * Reports success as a boolean, as cancelJob does, while commitPrint returns nothing.
     */
    boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback);

    void startPage(Canvas canvas, int rotation);

    void endPage(int rotation);

    /**
     * Takes the font by name; the overload below takes a Typeface instead, with the same other
     * arguments.
     */
    void drawText(Canvas canvas, String text, double x, double y, double width, double height, double fontSize, double letterSpacing, float lineSpacing, byte align, int rotation, int style, boolean autoWrap, String fontName);

    void drawText(Canvas canvas, String text, double x, double y, double width, double height, double fontSize, double letterSpacing, float lineSpacing, byte align, int rotation, int style, boolean autoWrap, Typeface typeface);

    /**
     * textSize and textHeight size the text printed with the code, and textPosition places it.
     */
    void drawBarCode(Canvas canvas, String content, int type, double x, double y, double width, double height, double textSize, double textHeight, int textPosition, int rotation);

    /**
     * Takes a single width and no height.
     */
    void drawQrCode(Canvas canvas, String content, double x, double y, double width, int rotation);

    void drawBitmap(Canvas canvas, Bitmap bitmap, double x, double y, double width, double height, int rotation);

    void drawLine(Canvas canvas, double x1, double y1, double x2, double y2, double lineWidth, int lineType);

    void drawLine(Canvas canvas, double x1, double y1, double x2, double y2, double lineWidth, double dashOn, double dashOff, int lineType);

    void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, int lineType, int fill);

    void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double dashOn, double dashOff, int lineType, int fill);

    void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, int fill);

    void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, double dashOn, double dashOff, int fill);

    void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill);

    void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill);

    void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill);

    void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill);
}
