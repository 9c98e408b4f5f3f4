package com.melbebex.www.jcprintersdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;

import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataGenerator;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.util.Base64BitmapUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.CommonDraw;
import com.jingchen.jcimagesdk.jcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal class that renders pages and sends their print data.
 * @internal
 */
public class PagePrinter implements PrintOperations {
    public int pageWidth = 0;
    public int pageHeight = 0;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int marginBottom;
    public static PagePrinter instance = null;

    public PrintThread printThread;
    public volatile boolean pageSent;
    public volatile boolean forceStop;
    public volatile boolean cancelled;
    public int sentPageCount;

    public List<Bitmap> pageBitmaps = new ArrayList<>();

    public volatile boolean jobAborted = false;

    /**
     * Cancel the print job
     *
     * @param outputStream Writing the pointer of the data connection data
     * @param inputStream  Reading the pointer of the connection data
     * @param callback     The print callback method on-the-spot results
     */
    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, final PrintCallback callback) {
        boolean isResponseWell = false;

        // A second cancel while one is already pending returns false at once. DataSend.sCancelJob
        // is static and shared with the sending code, so startPage must clear it before the next
        // job.
        if (!cancelled && !DataSend.sCancelJob) {
            cancelled = true;
            DataSend.sCancelJob = true;
            int responseTimes = 0;
            while (responseTimes < 300) {
                try {
                    // A cancel instruction is only sent once a page has gone out. Before that,
                    // this waits in 10 ms steps, up to 300 tries or about 3 seconds. It returns
                    // false without sending anything if no page is sent in that time.
                    if (pageSent) {
                        int cancelResult = DataSend.cancelPrintInstructionSend(outputStream, inputStream);
                        if (cancelResult == 0) {
                            isResponseWell = true;
                        }
                        break;
                    } else {
                        Thread.sleep(10);
                        if (jobAborted) {
                            break;
                        }
                        responseTimes += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // If the print thread already stopped on its own because cancelled was set, the cancel
            // counts as done.
            if (jobAborted) {
                return true;
            }
            // After the printer accepts the cancel, this spins until the print thread ends. It
            // keeps forceStop set so that waitForReply gives up at once. printThread must have
            // been created by commitPrint.
            if (isResponseWell) {
                while (printThread.isAlive()) {
                    cancelled = true;
                    forceStop = true;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return isResponseWell;
    }

    /**
     * A single shared instance is created on first use inside a class lock.
     */
    public static PagePrinter getInstance() {
        if (instance == null) {
            synchronized (PagePrinter.class) {
                if (instance == null) {
                    instance = new PagePrinter();
                }
            }
        }
        return instance;
    }

    /**
     * Set the parameters of the print main interface
     *
     * @param pageWidth  Print widget
     * @param pageHeight Print the length
     * @param angle      Print rotation angle
     * @param leftMargin   Indent left
     * @param topMargin    Indent up
     * @param rightMargin  Indent right
     * @param bottomMargin Indent down
     */
    @Override
    public void startPage(double pageWidth, double pageHeight, int angle, double leftMargin, double topMargin, double rightMargin, double bottomMargin) {
        // Clears every cancel and progress flag for a new job. The margins are stored in dots.
        cancelled = false;
        DataSend.sCancelJob = false;
        jobAborted = false;
        pageSent = false;
        forceStop = false;
        sentPageCount = 0;
        marginLeft = mmToDots(leftMargin);
        marginTop = mmToDots(topMargin);
        marginRight = mmToDots(rightMargin);
        marginBottom = mmToDots(bottomMargin);
        // The edge across the print head is capped at 15 mm, which is 120 dots: the height for 90
        // and 270 degrees, and the width otherwise.
        if (angle == 90 || angle == 270) {
            this.pageWidth = mmToDots(pageWidth);
            if (pageHeight >= 15) {
                this.pageHeight = mmToDots(15.0);
            } else {
                this.pageHeight = mmToDots(pageHeight);
            }

        } else {
            if (pageWidth >= 15) {
                this.pageWidth = mmToDots(15.0);
            } else {
                this.pageWidth = mmToDots(pageWidth);
            }
            this.pageHeight = mmToDots(pageHeight);
        }

    }

    /**
     * The status value is ignored by this printer.
     */
    @Override
    public void setStatus(int status) {
        return;
    }

    /**
     * Draws the start print drawing grid
     *
     * @param canvas Printed canvas
     * @param angle  Print rotation angle
     */
    @Override
    public void startPage(Canvas canvas, int angle) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, angle);
    }

    /**
     * End the print drawing interface
     *
     * @param angle Print rotation angle
     */
    @Override
    public void endPage(int angle) {
        Bitmap bitmap = CommonDraw.endPage(pageWidth, pageHeight, angle);
        // Only the latest page is kept, so printBitmaps sends at most one image per call.
        pageBitmaps.clear();
        pageBitmaps.add(bitmap);
    }

    /**
     * Print picture drawing interface
     *
     * @param startPrintInstructionSend Whether to send the start print instruction
     * @param printTimes                Printed print plate number
     * @param rotation                  Page rotation in degrees
     * @param protocolVersion           Printer protocol version (not used)
     * @param outputStream              Writing the pointer of the data connection data
     * @param inputStream               Reading the pointer of the connection data
     * @param callback                  The print callback method on-the-spot results
     */
    @Override
    public void commitPrint(boolean startPrintInstructionSend, int printTimes,
                           int rotation, String protocolVersion, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // The margins are copied into the thread when it is created, so a later startPage does not
        // change them for a job that is already running. Page size and flags are still read live
        // from this instance.
        printThread = new PrintThread(startPrintInstructionSend, printTimes, rotation, marginLeft, marginRight, marginTop, marginBottom, outputStream, inputStream, callback);
        printThread.start();
    }

    public final void runPrint(boolean startPrintInstructionSend, int printTimes,
                          int marginLeft, int marginTop, int marginRight, int marginBottom,
                          int rotation, OutputStream outputStream, InputStream inputStream,
                          final PrintCallback callback) {

        byte[] readerBytes = new byte[40];
        try {
            // Drains bytes left on the input stream before a new job so that old replies are not
            // read as answers. A read failure reports 19 unless a cancel is pending.
            DataSend.clearCatchStream(inputStream, readerBytes);
        } catch (IOException e) {
            if (cancelled) {
                jobAborted = true;
            } else {
                callback.onAbnormalResponse(19);
            }
            return;
        }
        // Margins that do not fit the page in dots report code 24, and nothing is sent.
        if (CommonDraw.marginError(rotation, marginLeft, marginTop, marginRight, marginBottom, pageWidth, pageHeight)) {
            callback.onAbnormalResponse(24);
            return;
        }
        // sentPageCount accumulates across calls until startPage resets it. waitForReply waits for
        // the printer to report this total. For example, two calls with printTimes 3 wait for page
        // 6.
        sentPageCount = sentPageCount + printTimes;
        if (startPrintInstructionSend) {
            int printStartResult = DataSend.printStartInstructionSend(outputStream, inputStream, callback);
            if (cancelled) {
                jobAborted = true;
                return;
            }
            // -2 reports code 8 and then falls through into the plain return of -3. -3 returns
            // without a callback here.
            switch (printStartResult) {
                case -1:
                    callback.onAbnormalResponse(16);
                    return;
                case -2:
                    callback.onAbnormalResponse(8);
                case -3:
                    return;
                default:
                    printBitmaps(printTimes, rotation, marginLeft, marginTop, marginRight, marginBottom, outputStream
                            , inputStream, callback);
            }
        } else {
            // Without a start instruction this continues an open job, so pageSent starts false
            // until this page goes out.
            pageSent = false;
            printBitmaps(printTimes, rotation, marginLeft, marginTop, marginRight, marginBottom, outputStream
                    , inputStream, callback);
        }
    }

    /**
     * Draw the rectangle
     *
     * @param canvas  Printed canvas
     * @param x         Left edge of the rectangle
     * @param y         Top edge of the rectangle
     * @param width     Width of the rectangle
     * @param height    Height of the rectangle
     * @param lineWidth Line thick
     * @param lineType  Solid or dashed line
     * @param fill      Whether the rectangle is filled
     */
    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill) {
        // Positions and line width are converted from millimetres. lineType and fill are passed on
        // as given.
        CommonDraw.drawRectangle(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height)
                , mmToDots(lineWidth), lineType, fill);
    }


    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawRectangle(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height)
                , mmToDots(lineWidth), mmToDots(dashOn), mmToDots(dashOff), lineType, fill);
    }


    /**
     * @internal
     */
    public final void printBitmaps(int printTimes, int rotation, int marginLeft, int marginTop, int marginRight, int marginBottom, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        int imageCount = pageBitmaps.size();

        if (imageCount != 0) {
            for (int pageNumber = 0; pageNumber < imageCount; pageNumber++) {
                // A cancel between pages stops before the next page is sent and marks the job
                // aborted.
                if (cancelled) {
                    jobAborted = true;
                    return;
                }
                Bitmap bitmap = pageBitmaps.get(pageNumber);

                String bitmapBase64 = Base64BitmapUtil.bitmapToBase64(bitmap);
                // The page is turned into dot data through Base64 with a threshold of 127. The
                // result is read back as a string for imageMarginPro.
                byte[] dotData = jcImageSdkApi.thresholdImageData(bitmapBase64, true, 1.0, 127, 8);
                String imageStr = new String(dotData);
                List<List<List<Byte>>> lists;
                switch (rotation) {
                    default:
                        // Rows per line in bytes is the dot width divided by 8, rounded up. The
                        // width is multiplied by 10 and integer-divided by 8 first, so only one
                        // decimal place survives. For example, 100 dots gives 1000/8 = 125, then
                        // 12.5, which rounds up to 13. And 120 dots gives exactly 15.
                        lists = PrintDataConverter.convert(jcImageSdkApi.imageMarginPro(imageStr, marginLeft, marginTop, marginRight, marginBottom, 8, false),
                                (int) Math.ceil(pageWidth * 10 / 8 / 10f), pageHeight);
                        if (!sendPageData(pageHeight, lists, printTimes, outputStream, inputStream, callback)) {
                            return;
                        }
                        break;
                    // For 90 and 270 degrees the page is sent sideways: pageWidth becomes the row
                    // count and pageHeight sets the bytes per row. The margins are passed to
                    // imageMarginPro in a rotated order for each angle.
                    case 90:
                        lists = PrintDataConverter.convert(jcImageSdkApi.imageMarginPro(imageStr, marginBottom, marginLeft, marginTop, marginRight, 8, false),
                                (int) Math.ceil(pageHeight * 10 / 8 / 10f), pageWidth);
                        if (!sendPageData(pageWidth, lists, printTimes, outputStream, inputStream, callback)) {
                            return;
                        }
                        break;
                    case 180:
                        lists = PrintDataConverter.convert(jcImageSdkApi.imageMarginPro(imageStr, marginRight, marginBottom, marginLeft, marginTop, 8, false),
                                (int) Math.ceil(pageWidth * 10 / 8 / 10f), pageHeight);
                        if (!sendPageData(pageHeight, lists, printTimes, outputStream, inputStream, callback)) {
                            return;
                        }
                        break;
                    case 270:
                        lists = PrintDataConverter.convert(jcImageSdkApi.imageMarginPro(imageStr, marginTop, marginRight, marginBottom, marginLeft, 8, false)
                                , (int) Math.ceil(pageHeight * 10 / 8 / 10f), pageWidth);
                        if (!sendPageData(pageWidth, lists, printTimes, outputStream, inputStream, callback)) {
                            return;
                        }
                        break;
                }
                // From here on cancelJob may send its cancel instruction, because the printer
                // has page data.
                pageSent = true;
                try {
                    // Page completion is reported only when the printer confirms the cumulative
                    // page count. An IOException reports 19 unless a cancel is pending.
                    if (waitForReply(inputStream, callback)) {
                        callback.onPrintPageCompleted();
                        DataCheck.sAllowReportException = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (cancelled) {
                        jobAborted = true;
                    } else {
                        callback.onAbnormalResponse(19);
                    }
                }
            }
        } else {
            // No page was rendered with endPage, so code 5 is reported and nothing is sent.
            callback.onAbnormalResponse(5);
        }
    }

    /**
     * Print draw transmits page data
     *
     * @param pageHeight   Base of the print paper
     * @param printData    The lattice of electricity
     * @param printTimes   The print disc holder
     * @param outputStream Writing the pointer of the data connection data
     * @param inputStream  Reading the pointer of the connection data
     * @param callback     The print callback method on-the-spot results
     */
    public final boolean sendPageData(int pageHeight, List<List<List<Byte>>> printData, int printTimes, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {

        boolean result;

        // The steps run in a fixed order: page start, page height, print count, then the row data.
        // -3 at any step returns false without a callback. -1 reports 16 unless a cancel is
        // pending.
        int pageStartSendStatus = DataSend.printPageStartInstructionSend(outputStream, inputStream, callback);
        switch (pageStartSendStatus) {
            case -3:
                return false;
            case -1:
                if (cancelled) {
                    return false;
                } else {
                    callback.onAbnormalResponse(16);
                }
                return false;
            default:
                int heightSendStatus = DataSend.printPageHeightInstructionSend(pageHeight, outputStream, inputStream, callback);
                switch (heightSendStatus) {
                    case -3:
                        return false;
                    case -1:
                        if (cancelled) {
                            return false;
                        } else {
                            callback.onAbnormalResponse(16);
                            return false;
                        }
                    default:
                        int printTimesSendStatus = DataSend.printTimesInstructionSend(printTimes, outputStream, inputStream, callback);
                        switch (printTimesSendStatus) {
                            case -3:
                                return false;
                            case -1:
                                if (cancelled) {
                                    return false;
                                } else {
                                    callback.onAbnormalResponse(16);
                                    return false;
                                }
                            default:
                                // Each page is sent in blocks of 200 rows, so the block count is
                                // pageHeight divided by 200, rounded up. For example, 450 rows
                                // gives 3 blocks and 400 rows gives exactly 2. printData must hold
                                // at least that many entries. pageHeight is expected to be
                                // positive, because 0 leads to printData.get(-1) below.
                                boolean integerTimes = pageHeight % PrintDataConverter.ROWS_PER_BLOCK == 0;
                                int blockCount;
                                if (integerTimes) {
                                    blockCount = pageHeight / PrintDataConverter.ROWS_PER_BLOCK;
                                } else {
                                    blockCount = pageHeight / PrintDataConverter.ROWS_PER_BLOCK + 1;
                                }
                                try {
                                    if (blockCount == 1) {
                                        List<List<Byte>> smallAreas = printData.get(0);
                                        writeChunks(smallAreas, outputStream);
                                        if (integerTimes) {
                                            boolean blockConfirmed = DataCheck.printCheckData200(outputStream, inputStream, callback, 1, cancelled);
                                            if (blockConfirmed) {
                                                boolean pageConfirmed = DataCheck.checkResponseData(6, DataGenerator.STAGE_PAGE, outputStream, inputStream, callback, cancelled);
                                                if (pageConfirmed) {
                                                    return true;
                                                } else {
                                                    if (cancelled) {
                                                        jobAborted = true;
                                                    }
                                                    return false;
                                                }
                                            } else {
                                                return false;
                                            }
                                        } else {
                                            boolean pageConfirmed = DataCheck.checkResponseData(6, DataGenerator.STAGE_PAGE, outputStream, inputStream, callback, cancelled);
                                            if (pageConfirmed) {
                                                return true;
                                            } else {
                                                if (cancelled) {
                                                    jobAborted = true;
                                                }
                                                return false;
                                            }
                                        }
                                    } else {
                                        // Every full block except the last is acknowledged through
                                        // printCheckData200 with its block number, from 1.
                                        // The last block gets that check only when it is a full
                                        // 200 rows; a shorter tail block goes straight to the
                                        // final response check.
                                        int blockNo = 1;
                                        int lastBlock = blockCount - 1;
                                        for (int i = 0; i < lastBlock; i++) {
                                            List<List<Byte>> smallAreas = printData.get(i);
                                            writeChunks(smallAreas, outputStream);
                                            result = DataCheck.printCheckData200(outputStream, inputStream, callback, blockNo, cancelled);
                                            blockNo++;
                                            if (!result) {
                                                if (cancelled) {
                                                    jobAborted = true;
                                                }
                                                return false;
                                            }
                                        }

                                        List<List<Byte>> smallAreas = printData.get(lastBlock);

                                        writeChunks(smallAreas, outputStream);
                                        if (integerTimes) {
                                            boolean blockConfirmed = DataCheck.printCheckData200(outputStream, inputStream, callback, blockNo, cancelled);
                                            if (blockConfirmed) {
                                                boolean pageConfirmed = DataCheck.checkResponseData(6, DataGenerator.STAGE_PAGE, outputStream, inputStream, callback, cancelled);
                                                if (pageConfirmed) {
                                                    return true;
                                                } else {
                                                    if (cancelled) {
                                                        jobAborted = true;
                                                    }
                                                    return false;
                                                }
                                            } else {
                                                if (cancelled) {
                                                    jobAborted = true;
                                                }
                                                return false;
                                            }
                                        } else {
                                            boolean pageConfirmed = DataCheck.checkResponseData(6, DataGenerator.STAGE_PAGE, outputStream, inputStream, callback, cancelled);
                                            if (pageConfirmed) {
                                                return true;
                                            } else {
                                                if (cancelled) {
                                                    jobAborted = true;
                                                }
                                                return false;
                                            }
                                        }
                                    }

                                } catch (IOException e) {
                                    // A write failure reports 19 unless a cancel is pending, in
                                    // which case the job is marked aborted.
                                    if (cancelled) {
                                        jobAborted = true;
                                    } else {
                                        callback.onAbnormalResponse(19);
                                    }
                                    return false;
                                }
                        }
                }
        }
    }


    public final void writeChunks(List<List<Byte>> smallAreas, OutputStream outputStream) throws IOException {
        try {
            int chunkTimes = smallAreas.size();
            // Each chunk is copied out of the boxed list and written separately, with a 1 ms pause
            // between writes. An interrupt during a pause skips the remaining chunks of this
            // block, and the method returns normally.
            for (int chunk = 0; chunk < chunkTimes; chunk++) {
                byte[] chunkData = new byte[smallAreas.get(chunk).size()];
                for (int n = 0; n < chunkData.length; n++) {
                    chunkData[n] = smallAreas.get(chunk).get(n);
                }
                outputStream.write(chunkData);
                Thread.sleep(1);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check that the job is complete
     *
     * @param outputStream Writing the pointer of the data connection data
     * @param inputStream  Reading the pointer of the connection data
     * @param callback     The print callback method on-the-spot results
     */
    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
        // This uses the same response check as the end of each page, with STAGE_JOB as its stage
        // instead of STAGE_PAGE.
        return DataCheck.checkResponseData(6, DataGenerator.STAGE_JOB, outputStream, inputStream, callback, cancelled);
    }

    /**
     * Draw the text
     *
     * @param canvas    Printed canvas
     * @param text      Drawing the text content
     * @param left      Drawing the position
     * @param top       Maximum dimension
     * @param width     Box width
     * @param height    Box height
     * @param textSize  The font size
     * @param spacing   Spacing
     * @param lineSpacing Line distance, 1 = normal
     * @param alignment Whether to center
     * @param rotation  Typesetting Angle
     * @param style     The font style
     * @param autoWrap  Whether to wrap at the box width
     * @param fontName
     */
    @Override
    public void drawText(Canvas canvas, String text, double left, double top,
                         double width, double height, double textSize, double spacing, float lineSpacing, byte alignment,
                         int rotation, int style, boolean autoWrap, String fontName) {
        CommonDraw.drawText(canvas, text, mmToDots(left), mmToDots(top), mmToDots(width), mmToDots(height)
                , mmToDots(textSize), mmToDots(spacing), lineSpacing, alignment, rotation, style, autoWrap, fontName);
    }

    /**
     * Draw the text
     *
     * @param canvas    Printed canvas
     * @param text      Drawing the text content
     * @param left      Drawing the position
     * @param top       Maximum dimension
     * @param width     Box width
     * @param height    Box height
     * @param textSize  The font size
     * @param spacing   Spacing
     * @param lineSpacing Line distance, 1 = normal
     * @param alignment Whether to center
     * @param rotation  Typesetting Angle
     * @param style     The font style
     * @param autoWrap  Whether to wrap at the box width
     * @param typeface
     */
    @Override
    public void drawText(Canvas canvas, String text, double left, double top, double width, double height, double textSize, double spacing, float lineSpacing, byte alignment, int rotation, int style, boolean autoWrap, Typeface typeface) {
        CommonDraw.drawText(canvas, text, mmToDots(left), mmToDots(top), mmToDots(width), mmToDots(height)
                , mmToDots(textSize), mmToDots(spacing), lineSpacing, alignment, rotation, style, autoWrap, typeface);
    }

    /**
     * Draw the bar code
     *
     * @param canvas            Printed canvas
     * @param content           Bar code content
     * @param type              Barcode type
     * @param left              Maximum dimension
     * @param top               Maximum dimension
     * @param width             Picture width
     * @param height            Picture height
     * @param textSize          Size of the text with the bars
     * @param textHeight        Height of the text band
     * @param textPosition      Where the text goes
     * @param rotation          The rotation Angle
     */
    @Override
    public void drawBarCode(Canvas canvas, String content, int type, double left, double top, double width, double height, double textSize, double textHeight, int textPosition, int rotation) {
        // The page size is passed in dots, so startPage must run before any barcode is drawn.
        CommonDraw.drawBarCode(canvas, content, type, mmToDots(left), mmToDots(top), mmToDots(width), mmToDots(height),
                        mmToDots(textSize), mmToDots(textHeight), textPosition, rotation, pageWidth, pageHeight);
    }

    /**
     * Draw the QR code
     *
     * @param canvas  Printed canvas
     * @param content Two-dimensional code content
     * @param left    Maximum dimension
     * @param top     Maximum dimension
     * @param width   Picture width
     * @param rotation Rotation of the code
     */
    @Override
    public void drawQrCode(Canvas canvas, String content, double left, double top, double width, int rotation) {
        CommonDraw.drawQrCode(canvas, content, mmToDots(left), mmToDots(top), mmToDots(width), rotation);
    }

    /**
     * Draw the bitmap
     *
     * @param canvas
     * @param bitmap
     * @param left   Maximum dimension
     * @param top    Maximum dimension
     * @param width  Picture width
     * @param height Picture height
     * @param rotation
     */
    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, double left, double top, double width, double height, int rotation) {
        CommonDraw.drawBitmap(canvas, bitmap, mmToDots(left), mmToDots(top), mmToDots(width), mmToDots(height), rotation);
    }

    @Override
    public void drawLine(Canvas canvas, double left, double top, double right, double bottom, double line, int type) {
        CommonDraw.drawLine(canvas, mmToDots(left), mmToDots(top), mmToDots(right), mmToDots(bottom), mmToDots(line), type);
    }

    @Override
    public void drawLine(Canvas canvas, double x1, double y1, double x2, double y2, double lineWidth, double dashOn, double dashOff, int lineType) {
        CommonDraw.drawLine(canvas, mmToDots(x1), mmToDots(y1), mmToDots(x2), mmToDots(y2), mmToDots(lineWidth), mmToDots(dashOn), mmToDots(dashOff), lineType);
    }


    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, int lineType, int fill) {
        CommonDraw.drawRoundRect(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height), mmToDots(radius), mmToDots(lineWidth), lineType, fill);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawRoundRect(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height), mmToDots(radius), mmToDots(lineWidth), mmToDots(dashOn), mmToDots(dashOff), lineType, fill);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, int fill) {
        CommonDraw.drawCircle(canvas, mmToDots(x), mmToDots(y), mmToDots(radius), mmToDots(lineWidth), fill);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, double dashOn, double dashOff, int fill) {
        CommonDraw.drawCircle(canvas, mmToDots(x), mmToDots(y), mmToDots(radius), mmToDots(lineWidth), mmToDots(dashOn), mmToDots(dashOff), fill);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill) {
        CommonDraw.drawOval(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height), mmToDots(lineWidth), lineType, fill);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawOval(canvas, mmToDots(x), mmToDots(y), mmToDots(width), mmToDots(height), mmToDots(lineWidth), mmToDots(dashOn), mmToDots(dashOff), lineType, fill);
    }

    /**
     * Millimeter to point the conversion function
     *
     * @param mmValue Millimeter values
     */
    public int mmToDots(double mmValue) {
        // Uses 8 dots per millimetre and rounds up any fraction of at least 1e-10. For example,
        // 12.3 mm becomes 98.4 and then 99 dots, and 15 mm gives exactly 120. A negative value
        // such as -1.3 mm gives (int)-10.4 + 1 = -9.
        double dots = mmValue * 8;
        double tailNum = dots - Math.floor(dots);
        if (tailNum >= 1e-10) {
            dots = ((int) dots) + 1;
        }

        return (int) dots;
    }

    /**
     * @param inputStream
     * @internal
     */
    public final Boolean waitForReply(InputStream inputStream, final PrintCallback callback) throws IOException {
        int length;
        boolean ret = true;
        boolean result = false;
        while (true) {
            if (cancelled) {
                return false;
            }
            int avail = 0;
            int waitTime = 0;
            while (avail == 0) {
                avail = inputStream.available();
                waitTime++;
                try {
                    // Polls every 10 ms for up to 500 tries, about 5 seconds, for the first reply
                    // byte. forceStop skips the wait so that cancelJob can end the thread
                    // quickly.
                    if (!forceStop && waitTime <= 500) {
                        Thread.sleep(10);
                        continue;
                    }
                } catch (InterruptedException e) {
                    if (cancelled) {
                        jobAborted = true;
                        return false;
                    } else {
                        if (callback != null) {
                            callback.onAbnormalResponse(19);
                        }
                        return false;
                    }
                }
                break;
            }
            // No reply at all counts as a page number timeout. It is not reported when the stop
            // was forced by a cancel.
            if (avail == 0) {
                // Java assert statements only run when assertions are enabled, so they do not stop
                // a null callback here.
                assert callback != null;
                if (!forceStop) {
                    callback.onPageNumberReceivingTimeout();
                }
                break;
            }
            // A new zeroed buffer each pass means bytes from an earlier read cannot be parsed
            // again. read may fill fewer than 20 bytes; the rest stay zero.
            byte[] readerBytes = new byte[20];
            if (inputStream.available() == 0) {
                assert callback != null;
                if (!forceStop) {
                    callback.onPageNumberReceivingTimeout();
                }
                break;
            }
            inputStream.read(readerBytes);
            // Abnormal responses 0 to 7 are checked before the page number frame. The first match
            // is reported and ends the wait with false.
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(0))) {
                assert callback != null;
                callback.onAbnormalResponse(0);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(1))) {
                assert callback != null;
                callback.onAbnormalResponse(1);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(2))) {
                assert callback != null;
                callback.onAbnormalResponse(2);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(3))) {
                assert callback != null;
                callback.onAbnormalResponse(3);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(4))) {
                assert callback != null;
                callback.onAbnormalResponse(4);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(5))) {
                assert callback != null;
                callback.onAbnormalResponse(5);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(6))) {
                assert callback != null;
                callback.onAbnormalResponse(6);
                break;
            }
            if (DataCheck.isContainData(readerBytes, DataGenerator.generateAbnormalResponse(7))) {
                assert callback != null;
                callback.onAbnormalResponse(7);
                break;
            }
            length = readerBytes.length;
            // Page number frame: 55 55 E0 02 hi lo xor AA AA
            int printPageNo = -1;
            for (int i = 0; i < length; i++) {
                if (readerBytes[i] == DataGenerator.HEAD && (i + 9 <= length) && readerBytes[i + 1] == DataGenerator.HEAD && readerBytes[i + 2] == DataGenerator.PAGE_NUMBER && readerBytes[i + 3] == (byte) 0x02 && readerBytes[i + 6] == (readerBytes[i + 2] ^ readerBytes[i + 3] ^ readerBytes[i + 4] ^ readerBytes[i + 5]) && readerBytes[i + 7] == DataGenerator.TAIL && readerBytes[i + 8] == DataGenerator.TAIL) {
                    printPageNo = ByteUtil.byte2int(readerBytes[i + 4]) * 256 + ByteUtil.byte2int(readerBytes[i + 5]);
                }
            }


            if (callback != null) {
                if (printPageNo != -1) {
                    callback.onPrintProgress(printPageNo);
                }
                // If a cancel arrives one page before the target, the job is marked aborted. The
                // next pass then returns false at the cancelled check at the top of the loop.
                if (printPageNo == sentPageCount - 1 && cancelled) {
                    jobAborted = true;
                    ret = false;
                }
                // The printer reports the cumulative count set in runPrint. Reaching it ends the
                // wait for this page and clears pageSent, so cancelJob stops trying to send a
                // cancel instruction.
                if (printPageNo == sentPageCount) {
                    pageSent = false;
                    if (cancelled) {
                        jobAborted = true;
                        ret = false;
                    }
                    result = ret;
                    break;
                }
            } else {
                if (printPageNo == sentPageCount - 1 && cancelled) {
                    jobAborted = true;
                    ret = false;
                }
                if (printPageNo == sentPageCount) {
                    pageSent = false;
                    if (cancelled) {
                        jobAborted = true;
                        ret = false;
                    }
                    result = ret;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @internal
     */
    public class PrintThread extends Thread {
        public PrintCallback callback;
        public boolean sendStartInstruction;
        public int printTimes;
        public int angle;
        public int marginLeft;
        public int marginRight;
        public int marginTop;
        public int marginBottom;
        public OutputStream outputStream;
        public InputStream inputStream;

        public PrintThread(boolean sendStartInstruction, int printTimes, int angle, int marginLeft, int marginRight, int marginTop, int marginBottom, OutputStream outputStream, InputStream inputStream, PrintCallback callback) {
            this.sendStartInstruction = sendStartInstruction;
            this.printTimes = printTimes;
            this.angle = angle;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.callback = callback;
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;

        }

        /**
         * The whole job runs off the calling thread. Results arrive only through the callback.
         */
        @Override
        public void run() {
            super.run();
            runPrint(sendStartInstruction, printTimes, marginLeft, marginTop, marginRight, marginBottom, angle
                    , outputStream, inputStream, callback);
        }
    }

}
