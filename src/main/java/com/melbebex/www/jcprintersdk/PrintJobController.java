/*
 * Runs a print job: page size, margins and drawing measures are converted to dots, drawn shapes
 * are rendered into a page bitmap, and commitPrint starts a background thread that turns that
 * bitmap into thresholded, margin-adjusted rows and writes them to the output stream. The thread
 * runs doPrint, which drains the input, checks margins and optionally sends a start instruction.
 * It then calls sendPages, which uses sendPageData to send each page's header instructions and row
 * blocks, then waitPageNumber to read the printer's page reports. The calls depend on each other's
 * state: the sized startPage sets the page size that the canvas startPage, endPage and the sender
 * read, and endPage fills the list that commitPrint's thread prints. cancelJob runs on the
 * caller's thread and works with the print thread only through the volatile flags,
 * DataSend.sCancelJob and HeartbeatState.stopped.
 */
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
import com.melbebex.www.jcprintersdk.util.LogFileUtils;
import com.jingchen.jcimagesdk.jcImageSdkApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Callers share one controller from getInstance, and job state lives in public fields. doPrint and
 * sendPages read pageWidth, pageHeight, pageBitmaps and totalPages from the fields while running,
 * so a sized startPage or endPage during a job changes what the running thread sees.
 */
public class PrintJobController implements PrintOperations {

    /**
     * Page size in dots, set by the sized startPage. It is read when drawing, when rendering the
     * page and when the print thread builds rows.
     */
    public int pageWidth = 0;
    public int pageHeight = 0;
    /**
     * Rendered pages waiting to be sent. endPage replaces the contents with a single bitmap, and
     * sendPages walks the list.
     */
    public List<Bitmap> pageBitmaps = new ArrayList<>();
    /**
     * Margins in dots from the last sized startPage. commitPrint copies them into the thread,
     * which then works only with its copies.
     */
    public int leftOffset;
    public int rightOffset;
    public int topOffset;
    public int bottomOffset;
    public PrintThread printThread;
    /**
     * Set by cancelJob on the caller's thread and polled by the print thread between steps. It is
     * volatile so the print thread sees the change without locking.
     */
    public volatile boolean cancelRequested;
    /**
     * Set by cancelJob only after the cancel instruction succeeded. It makes waitPageNumber stop
     * polling at once and skip its timeout callback.
     */
    public volatile boolean forceStop;
    /**
     * Running count of copies committed since the last sized startPage. waitPageNumber waits for
     * the printer to report this page number.
     */
    public int totalPages;
    /**
     * True once a page's rows were sent and accepted, until the printer reports the last page.
     * cancelJob waits for it before sending its instruction.
     */
    public volatile boolean dataSent;
    /**
     * Set by the print thread when it stops because of a cancel. cancelJob reads it to end its
     * wait early and to return true.
     */
    public volatile boolean abortedByCancel = false;

    /**
     * The thread takes a snapshot of the margins at commitPrint time. A later startPage does
     * not change a job that is already running.
     */
    public class PrintThread extends Thread {
        public int copies;
        public int rotation;
        public boolean sendStartInstruction;
        public OutputStream outputStream;
        public InputStream inputStream;
        public PrintCallback printCallback;
        public int leftOffset;
        public int rightOffset;
        public int topOffset;
        public int bottomOffset;
        public String protocolVersion;

        /**
         * Parameters come in the order left, top, right, bottom, the same order doPrint takes, and
         * commitPrint passes the outer margin fields in that order.
         */
        public PrintThread(boolean sendStartInstruction, int copies, int rotation,
                    int leftOffset, int topOffset, int rightOffset, int bottomOffset, String protocolVersion,
                    OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
            this.sendStartInstruction = sendStartInstruction;
            this.copies = copies;
            this.rotation = rotation;
            this.protocolVersion = protocolVersion;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
            this.printCallback = printCallback;
            this.leftOffset = leftOffset;
            this.rightOffset = rightOffset;
            this.topOffset = topOffset;
            this.bottomOffset = bottomOffset;
        }

        @Override
        public void run() {
            super.run();
            doPrint(sendStartInstruction, copies, rotation, leftOffset, topOffset, rightOffset,
                    bottomOffset, protocolVersion, outputStream, inputStream, printCallback);
        }
    }

    public static PrintJobController instance = null;

    /**
     * Creates the shared controller on first use. The second null check inside the lock keeps two
     * threads that both saw null from each creating one.
     */
    public static PrintJobController getInstance() {
        if (instance == null) {
            synchronized (PrintJobController.class) {
                if (instance == null) {
                    instance = new PrintJobController();
                }
            }
        }
        return instance;
    }

    @Override
    public void setStatus(int status) {

    }

    @Override
    public void startPage(double width, double height, int direction,
                         double leftOffset, double topOffset, double rightOffset, double bottomOffset) {
        cancelRequested = false;
        // Clearing this static flag together with cancelRequested makes cancelJob usable again,
        // since it returns false while either is set.
        DataSend.sCancelJob = false;
        abortedByCancel = false;
        dataSent = false;
        forceStop = false;
        totalPages = 0;

        this.leftOffset = toDots(leftOffset);
        this.rightOffset = toDots(rightOffset);
        this.topOffset = toDots(topOffset);
        this.bottomOffset = toDots(bottomOffset);

        switch (direction) {
            case 0:
                if (width >= 15.0) {
                    this.pageWidth = toDots(15.0);
                } else {
                    this.pageWidth = toDots(width);
                }
                this.pageHeight = toDots(height);
                break;
            case 90:
                this.pageWidth = toDots(width);
                if (height >= 15.0) {
                    this.pageHeight = toDots(15.0);
                } else {
                    this.pageHeight = toDots(height);
                }
                break;
            case 180:
                if (width >= 15.0) {
                    this.pageWidth = toDots(15.0);
                } else {
                    this.pageWidth = toDots(width);
                }
                this.pageHeight = toDots(height);
                break;
            case 270:
                this.pageWidth = toDots(width);
                if (height >= 15.0) {
                    this.pageHeight = toDots(15.0);
                } else {
                    this.pageHeight = toDots(height);
                }
                break;
            default:
                if (width >= 15.0) {
                    this.pageWidth = toDots(15.0);
                } else {
                    this.pageWidth = toDots(width);
                }
                this.pageHeight = toDots(height);
                break;
        }
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill) {
        CommonDraw.drawRectangle(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(lineWidth), lineType, fill);
    }

    @Override
    public void drawRectangle(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawRectangle(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(lineWidth), toDots(dashOn), toDots(dashOff), lineType, fill);
    }

    /**
     * Uses pageWidth and pageHeight from the sized startPage, so that call must come first. Until
     * then both are 0.
     */
    @Override
    public void startPage(Canvas canvas, int direction) {
        CommonDraw.startPage(canvas, pageWidth, pageHeight, direction);
    }

    /**
     * The page rendered by CommonDraw replaces whatever pageBitmaps held, so the next commitPrint
     * prints only the last ended page.
     */
    @Override
    public void endPage(int direction) {
        Bitmap pageBitmap = CommonDraw.endPage(pageWidth, pageHeight, direction);
        pageBitmaps.clear();
        pageBitmaps.add(pageBitmap);
    }

    /**
     * Starts a new PrintThread with a copy of the current margins and returns at once. printThread
     * keeps only the newest thread, and that is the one cancelJob waits on.
     */
    @Override
    public void commitPrint(boolean sendStartInstruction, int copies, int rotation, String protocolVersion,
                                 OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        printThread = new PrintThread(sendStartInstruction, copies, rotation, leftOffset, topOffset, rightOffset, bottomOffset, protocolVersion, outputStream, inputStream, printCallback);
        printThread.start();
    }

    /**
     * Runs on the print thread. It drains the input, checks the margins against the page, adds
     * copies to totalPages, optionally sends the start instruction, then calls sendPages. A
     * failing step either reports a code through printCallback or, for result -3, only sets
     * Constant.isExceptionExitPrint. A cancel seen along the way sets abortedByCancel instead of
     * reporting.
     */
    public final void doPrint(boolean sendStartInstruction, int copies, int rotation,
                         int leftOffset, int topOffset, int rightOffset, int bottomOffset,
                         String protocolVersion, OutputStream outputStream, InputStream inputStream,
                         PrintCallback printCallback) {
        // Cleared at the start of each run. The error and cancel exits below set it back to true.
        HeartbeatState.getInstance().stopped = false;
        final byte[] buffer = new byte[40];
        try {
            // Called before any instruction is sent. An IOException here ends the run: silently
            // when a cancel is pending, otherwise with code 19.
            DataSend.clearCatchStream(inputStream, buffer);
        } catch (IOException e) {
            e.printStackTrace();
            if (cancelRequested) {
                abortedByCancel = true;
                return;
            }
            printCallback.onAbnormalResponse(19);
            HeartbeatState.getInstance().stopped = true;
            return;
        }
        // The layout is checked against the page before any command goes out, and a failure is
        // reported as 24.
        if (CommonDraw.marginError(rotation, leftOffset, topOffset, rightOffset, bottomOffset, pageWidth, pageHeight)) {
            printCallback.onAbnormalResponse(24);
            HeartbeatState.getInstance().stopped = true;
            return;
        }

        // totalPages adds up across calls and is only zeroed by startPage. waitPageNumber compares
        // the printer's page report with this running total.
        totalPages += copies;

        // The start instruction's result picks the path: -3 only sets
        // Constant.isExceptionExitPrint, -2 reports 8, -1 reports 16, and any other value goes on
        // to sendPages. A cancel seen right after the send takes precedence over all of these.
        if (sendStartInstruction) {
            int startSendResult = DataSend.printStartInstructionSend(outputStream, inputStream, printCallback);
            if (cancelRequested) {
                abortedByCancel = true;
                HeartbeatState.getInstance().stopped = true;
                return;
            }
            switch (startSendResult) {
                case -3:
                    Constant.isExceptionExitPrint = true;
                    return;
                case -2:
                    printCallback.onAbnormalResponse(8);
                    HeartbeatState.getInstance().stopped = true;
                    return;
                case -1:
                    printCallback.onAbnormalResponse(16);
                    HeartbeatState.getInstance().stopped = true;
                    return;
                default:
                    sendPages(copies, rotation, leftOffset, topOffset, rightOffset, bottomOffset, protocolVersion, outputStream, inputStream, printCallback);
                    break;
            }
        } else {
            // Without a start instruction, dataSent is cleared so that cancelJob waits for this
            // job's data, not an earlier job's.
            dataSent = false;
            sendPages(copies, rotation, leftOffset, topOffset, rightOffset, bottomOffset, protocolVersion, outputStream, inputStream, printCallback);
        }
    }

    /**
     * Handles each rendered bitmap in turn. It thresholds and margin-adjusts the bitmap, splits it
     * into rows, sends it with sendPageData, sets dataSent, then waits for the printer's page
     * report. An empty pageBitmaps reports code 5 and stops the heartbeat.
     */
    public final void sendPages(int copies, int rotation, int leftOffset, int topOffset, int rightOffset, int bottomOffset, String protocolVersion, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        int pageQuantity = pageBitmaps.size();
        if (pageQuantity != 0) {
            for (int i = 0; i < pageQuantity; i++) {
                // Checked before each page. If another page remains, this catches a cancel that
                // arrived while the previous page printed, including after the IOException case
                // below, which does not return.
                if (cancelRequested) {
                    abortedByCancel = true;
                    HeartbeatState.getInstance().stopped = true;
                    return;
                }

                Bitmap bitmap = pageBitmaps.get(i);
                List<List<List<Byte>>> rowHexData = null;
                String data = null;
                long start =System.currentTimeMillis();
                LogFileUtils.e("D11PrintTask","SDK-功能测试-D11打印-生成数据开始时间:"+start);
                // The bitmap goes to jcImageSdkApi as Base64 for its threshold step. The returned
                // bytes are turned back into a String so imageMarginPro can take them.
                data = Base64BitmapUtil.bitmapToBase64(bitmap);
                data = new String(jcImageSdkApi.thresholdImageData(data,true,1.0,127,8));
                // The rotation is in degrees. The same value picks the
                // margin order passed to imageMarginPro and which page side becomes the row width.
                // Values other than 90, 180 or 270 are handled like 0.
                switch (rotation) {
                    case 0:
                        data = jcImageSdkApi.imageMarginPro(
                                data, leftOffset, topOffset, rightOffset, bottomOffset, 8, false
                        );
                        // bytesNum is the row width in bytes at one bit per dot, rounded up.
                        // pageWidth * 10 / 8 / 10 equals pageWidth / 8, so 120 dots give 15 bytes
                        // and 100 dots give 12.5, which rounds up to 13.
                        int bytesNum0 = (int) Math.ceil((double) pageWidth * 10 / 8 / 10);
                        rowHexData = ImageRowConverter.toRows(data, bytesNum0, pageHeight);
                        break;
                    case 90:
                        // At 90 degrees the margins move one place (bottom, left, top, right). The
                        // row width then comes from pageHeight and the row count from pageWidth,
                        // and 180 and 270 continue the same rotation.
                        data = jcImageSdkApi.imageMarginPro(
                                data, bottomOffset, leftOffset, topOffset, rightOffset, 8, false
                        );
                        int bytesNum90 = (int) Math.ceil((double) pageHeight * 10 / 8 / 10);
                        rowHexData = ImageRowConverter.toRows(data, bytesNum90, pageWidth);
                        break;
                    case 180:
                        data = jcImageSdkApi.imageMarginPro(
                                data, rightOffset, bottomOffset, leftOffset, topOffset, 8, false
                        );
                        int bytesNum180 = (int) Math.ceil((double) pageWidth * 10 / 8 / 10);
                        rowHexData = ImageRowConverter.toRows(data, bytesNum180, pageHeight);
                        break;
                    case 270:
                        data = jcImageSdkApi.imageMarginPro(
                                data, topOffset, rightOffset, bottomOffset, leftOffset, 8, false
                        );
                        int bytesNum270 = (int) Math.ceil((double) pageHeight * 10 / 8 / 10);
                        rowHexData = ImageRowConverter.toRows(data, bytesNum270, pageWidth);
                        break;
                    default:
                        data = jcImageSdkApi.imageMarginPro(data, leftOffset, topOffset, rightOffset, bottomOffset, 8, false);
                        int bytesNumDefault = (int) Math.ceil((double)pageWidth * 10 / 8 / 10);
                        rowHexData = ImageRowConverter.toRows(
                                data, bytesNumDefault, pageHeight);
                        break;
                }
                long end =System.currentTimeMillis();
                LogFileUtils.e("D11PrintTask","SDK-功能测试-D11打印-生成数据结束时间:"+end);
                LogFileUtils.e("D11PrintTask","SDK-功能测试-D11打印-生成数据使用时间:"+(end-start));
                boolean isSendProper;
                // The row count sent with the page matches the count given to toRows above:
                // pageWidth for 90 and 270, pageHeight otherwise.
                if (rotation == 90 || rotation == 270) {
                    isSendProper = sendPageData(pageWidth, rowHexData, copies, protocolVersion, outputStream, inputStream, printCallback);
                } else {
                    isSendProper = sendPageData(pageHeight, rowHexData, copies, protocolVersion, outputStream, inputStream, printCallback);
                }
                // sendPageData has already reported the error or noted the cancel, so this only
                // stops the heartbeat and ends the job.
                if (!isSendProper) {
                    HeartbeatState.getInstance().stopped = true;
                    return;
                }
                // dataSent tells cancelJob that the cancel instruction can now be sent to the
                // printer.
                dataSent = true;
                try {
                    // waitPageNumber returns true only when the printer reports a page number
                    // equal to totalPages and no cancel is pending. Only then is the page reported
                    // complete and DataCheck.sAllowReportException set.
                    if (waitPageNumber(inputStream, printCallback)) {
                        printCallback.onPrintPageCompleted();
                        DataCheck.sAllowReportException = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure during a cancel marks the job aborted but does not return. If
                    // another page remains, the next pass sees cancelRequested and returns there.
                    if (!cancelRequested) {
                        printCallback.onAbnormalResponse(19);
                        HeartbeatState.getInstance().stopped = true;
                        return;
                    }
                    abortedByCancel = true;
                    HeartbeatState.getInstance().stopped = true;
                }
            }
        } else {
            // Reached when nothing was rendered, for example commitPrint without endPage.
            printCallback.onAbnormalResponse(5);
            HeartbeatState.getInstance().stopped = true;
        }
    }

    /**
     * Sends one page in order: the clear instruction when the protocol is 3.0 or above, page
     * start, row count, copies, then the rows in blocks of PrintDataConverter.ROWS_PER_BLOCK. For
     * any instruction, -3 sets Constant.isExceptionExitPrint and -1 reports 16 unless a cancel is
     * pending, and both return false. The pageHeight parameter is the row count chosen by
     * sendPages and hides the field of the same name.
     */
    public final boolean sendPageData(int pageHeight, List<List<List<Byte>>> rowHexData, int copies, String protocolVersion, OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        if (cancelRequested) {
            abortedByCancel = true;
            return false;
        }

        int canStartSendResult = 0;
        // protocolVersion must be a numeric string. Double.parseDouble throws on null or on text
        // that is not a number. Only 3.0 and above send the clear instruction first.
        if (Double.parseDouble(protocolVersion) >= 3.0) {
            canStartSendResult = DataSend.allowPrintClearInstructionSend(outputStream, inputStream, printCallback);
        }

        // Stays 0 when the protocol is below 3.0, so neither check fires.
        if (canStartSendResult == -3) {
            Constant.isExceptionExitPrint = true;
            return false;
        }

        if (canStartSendResult == -1) {
            if (cancelRequested) {
                HeartbeatState.getInstance().stopped = true;
                return false;
            }
            printCallback.onAbnormalResponse(16);
            HeartbeatState.getInstance().stopped = true;
            return false;
        }

        int pageStartSendResult = DataSend.printPageStartInstructionSend(outputStream, inputStream, printCallback);

        if (pageStartSendResult == -3) {
            Constant.isExceptionExitPrint = true;
            return false;
        }

        if (pageStartSendResult == -1) {
            if (cancelRequested) {
                HeartbeatState.getInstance().stopped = true;
                return false;
            }
            printCallback.onAbnormalResponse(16);
            HeartbeatState.getInstance().stopped = true;
            return false;
        }

        int pageHeightSendResult = DataSend.printPageHeightInstructionSend(pageHeight, outputStream, inputStream, printCallback);

        if (pageHeightSendResult == -3) {
            Constant.isExceptionExitPrint = true;
            return false;
        }

        if (pageHeightSendResult == -1) {
            if (cancelRequested) {
                HeartbeatState.getInstance().stopped = true;
                return false;
            }
            printCallback.onAbnormalResponse(16);
            HeartbeatState.getInstance().stopped = true;
            return false;
        }

        int printCountSendResult = DataSend.printTimesInstructionSend(copies, outputStream, inputStream, printCallback);

        if (printCountSendResult == -3) {
            Constant.isExceptionExitPrint = true;
            return false;
        }

        if (printCountSendResult == -1) {
            if (cancelRequested) {
                HeartbeatState.getInstance().stopped = true;
                return false;
            }
            printCallback.onAbnormalResponse(16);
            HeartbeatState.getInstance().stopped = true;
            return false;
        }

        // 按每 200 行一包分批发送，每包发送后校验
        boolean isIntegral = pageHeight % PrintDataConverter.ROWS_PER_BLOCK == 0;
        // heightCycles is the block count rounded up: a page of exactly two blocks gives 2, and
        // two and a half blocks give 3. isIntegral decides whether the last block also gets the
        // printCheckData200 check before the final checkResponseData.
        int heightCycles = isIntegral ? pageHeight / PrintDataConverter.ROWS_PER_BLOCK : pageHeight / PrintDataConverter.ROWS_PER_BLOCK + 1;
        try {
            // 当前页高小于单次发送行数时，发一次给一页行数的数据
            if (heightCycles == 1) {
                // rowHexData is read by block index, so it needs at least heightCycles entries or
                // get throws IndexOutOfBoundsException.
                sendRows(rowHexData.get(0), outputStream);
                if (isIntegral) {
                    // A full single block is checked as block 1, then the page response is
                    // checked. A failed check returns false and sets abortedByCancel only when a
                    // cancel is pending.
                    if (DataCheck.printCheckData200(outputStream, inputStream, printCallback, 1, cancelRequested)) {
                        if (DataCheck.checkResponseData(2, DataGenerator.STAGE_PAGE, outputStream, inputStream, printCallback, cancelRequested)) {
                            return true;
                        }
                        if (cancelRequested) {
                            abortedByCancel = true;
                            HeartbeatState.getInstance().stopped = true;
                        }
                    }
                    return false;
                } else {
                    if (DataCheck.checkResponseData(2, DataGenerator.STAGE_PAGE, outputStream, inputStream, printCallback, cancelRequested)) {
                        return true;
                    } else {
                        if (cancelRequested) {
                            abortedByCancel = true;
                            HeartbeatState.getInstance().stopped = true;
                        }
                        return false;
                    }
                }
            }
            // count is the 1-based number of the block just sent. It is passed to
            // printCheckData200 and advanced only after a successful check.
            int count = 1;
            for (int i = 0; i < heightCycles - 1; i++) {
                sendRows(rowHexData.get(i), outputStream);
                if (DataCheck.printCheckData200(outputStream, inputStream, printCallback, count, cancelRequested)) {
                    count++;
                } else {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        HeartbeatState.getInstance().stopped = true;
                    }
                    return false;
                }
            }
            // The last block follows the single-block rule: printCheckData200 runs only when the
            // block is full, then the page response is checked.
            sendRows(rowHexData.get(heightCycles - 1), outputStream);
            if (isIntegral) {
                if (DataCheck.printCheckData200(outputStream, inputStream, printCallback, count, cancelRequested) &&
                        DataCheck.checkResponseData(2, DataGenerator.STAGE_PAGE, outputStream, inputStream, printCallback, cancelRequested)) {
                    return true;
                } else {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        HeartbeatState.getInstance().stopped = true;
                    }
                    return false;
                }
            } else {
                if (DataCheck.checkResponseData(2, DataGenerator.STAGE_PAGE, outputStream, inputStream, printCallback, cancelRequested)) {
                    return true;
                } else {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        HeartbeatState.getInstance().stopped = true;
                    }
                    return false;
                }
            }
        } catch (IOException e) {
            // A write or read failure during a cancel is treated as part of the cancel. Otherwise
            // it reports code 19.
            if (cancelRequested) {
                abortedByCancel = true;
                HeartbeatState.getInstance().stopped = true;
                return false;
            }
            e.printStackTrace();
            printCallback.onAbnormalResponse(19);
            HeartbeatState.getInstance().stopped = true;
            return false;
        }
    }

    /**
     * 打印字段数据
     */
    public final void sendRows(List<List<Byte>> rowData, OutputStream outputStream) throws IOException {
        try {
            // Copies each row's boxed Bytes into a byte array, writes it in one call and pauses 1
            // ms after each row.
            int rowDataLength = rowData.size();
            for (int j = 0; j < rowDataLength; j++) {
                byte[] bytes = new byte[rowData.get(j).size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = rowData.get(j).get(i);
                }
                //逐行写入
                outputStream.write(bytes);
                Thread.sleep(1L);
            }
        } catch (InterruptedException e) {
            // An interrupt during the pause is printed and the rest of this block's rows are
            // skipped. The method still returns normally, so the caller goes on to check the
            // block.
            e.printStackTrace();
        }
    }

    @Override
    public boolean endJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // The final result check passes STAGE_JOB, while the page send path passes STAGE_PAGE.
        return DataCheck.checkResponseData(2, DataGenerator.STAGE_JOB, outputStream, inputStream, printCallback, cancelRequested);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height,
                         double fontSize, double letterSpacing, float lineSpacing, byte textAlign,
                         int rotation, int style, boolean autoWrap, String typeFace) {
        CommonDraw.drawText(canvas, text, toDots(x), toDots(y), toDots(width),
                toDots(height), toDots(fontSize), toDots(letterSpacing),
                lineSpacing, textAlign, rotation, style, autoWrap, typeFace);
    }

    @Override
    public void drawText(Canvas canvas, String text, double x, double y, double width, double height, double fontSize, double letterSpacing, float lineSpacing, byte textAlign, int rotation, int style, boolean autoWrap, Typeface typeface) {
        CommonDraw.drawText(canvas, text, toDots(x), toDots(y), toDots(width), toDots(height), toDots(fontSize), toDots(letterSpacing), lineSpacing, textAlign, rotation, style, autoWrap, typeface);
    }

    @Override
    public void drawBarCode(Canvas canvas, String text, int codeStyle, double x, double y, double width, double height, double textSize, double textHeight, int textPosition, int rotation) {
        // Unlike the other shapes, the bar code call also receives the page size in dots.
        CommonDraw.drawBarCode(canvas, text, codeStyle, toDots(x), toDots(y), toDots(width),
                toDots(height), toDots(textSize), toDots(textHeight), textPosition, rotation, pageWidth, pageHeight);
    }

    @Override
    public void drawQrCode(Canvas canvas, String content, double left, double top, double qrWidth, int rotation) {
        CommonDraw.drawQrCode(canvas, content, toDots(left), toDots(top), toDots(qrWidth), rotation);
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap bmp, double left, double top, double width, double height, int rotation) {
        CommonDraw.drawBitmap(canvas, bmp, toDots(left), toDots(top), toDots(width), toDots(height), rotation);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, int lineType) {
        CommonDraw.drawLine(canvas, toDots(startX), toDots(startY), toDots(endX), toDots(endY), toDots(lineWidth), lineType);
    }

    @Override
    public void drawLine(Canvas canvas, double startX, double startY, double endX, double endY, double lineWidth, double dashOn, double dashOff, int lineType) {
        CommonDraw.drawLine(canvas, toDots(startX), toDots(startY), toDots(endX), toDots(endY), toDots(lineWidth), toDots(dashOn), toDots(dashOff), lineType);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, int lineType, int fill) {
        CommonDraw.drawRoundRect(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(radius), toDots(lineWidth), lineType, fill);
    }

    @Override
    public void drawRoundRect(Canvas canvas, double x, double y, double width, double height, double radius, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawRoundRect(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(radius), toDots(lineWidth), toDots(dashOn), toDots(dashOff), lineType, fill);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, int fill) {
        CommonDraw.drawCircle(canvas, toDots(x), toDots(y), toDots(radius), toDots(lineWidth), fill);
    }

    @Override
    public void drawCircle(Canvas canvas, double x, double y, double radius, double lineWidth, double dashOn, double dashOff, int fill) {
        CommonDraw.drawCircle(canvas, toDots(x), toDots(y), toDots(radius), toDots(lineWidth), toDots(dashOn), toDots(dashOff), fill);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, int lineType, int fill) {
        CommonDraw.drawOval(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(lineWidth), lineType, fill);
    }

    @Override
    public void drawOval(Canvas canvas, double x, double y, double width, double height, double lineWidth, double dashOn, double dashOff, int lineType, int fill) {
        CommonDraw.drawOval(canvas, toDots(x), toDots(y), toDots(width), toDots(height), toDots(lineWidth), toDots(dashOn), toDots(dashOff), lineType, fill);
    }

    // 按每单位 8 点换算，小数部分向上取整
    public int toDots(double size) {
        // Multiplies by 8 and rounds up any fraction of at least 1e-10. For example, 1.3 gives
        // 10.4, which becomes 11, and 2.0 gives exactly 16. A product that exceeds a whole number
        // by less than 1e-10 is truncated instead.
        double dots = size * 8;
        return (dots - Math.floor(dots) >= 0.0000000001) ? (int) dots + 1 : (int) dots;
    }

    @Override
    public boolean cancelJob(OutputStream outputStream, InputStream inputStream, PrintCallback printCallback) {
        // Returns false at once when a cancel is already in progress. Otherwise it sets both
        // cancel flags and polls every 10 ms for up to 3000 ms. While no page data has been sent
        // it only waits; once dataSent is set it sends the cancel instruction once and treats a 0
        // result as success.
        boolean result = false;
        if (cancelRequested || DataSend.sCancelJob) {
            return false;
        }
        cancelRequested = true;
        DataSend.sCancelJob = true;

        final int pollIntervalMs = 10;
        final int maxWaitMs = 3000;
        int waitedMs = 0;

        while (waitedMs < maxWaitMs) {
            try {

                if (!dataSent) {
                    // 发送数据在进行中，等待发送完成
                    Thread.sleep(pollIntervalMs);
                    // The print thread has already stopped on the cancel, so the wait ends here
                    // instead of running out the 3000 ms.
                    if (abortedByCancel) break;
                }
                else {
                    // A nonzero result leaves result false. The heartbeat is stopped and the loop
                    // ends either way.
                    if(DataSend.cancelPrintInstructionSend(outputStream, inputStream)==0) {
                        result = true;
                    }

                    HeartbeatState.getInstance().stopped = true;
                    break;
                }

                waitedMs += pollIntervalMs;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // An abort seen by the print thread counts as success even when no cancel instruction was
        // sent.
        if (abortedByCancel) {
            HeartbeatState.getInstance().stopped = true;
            return true;
        } else if (result) {
                // After a successful cancel instruction, blocks until the print thread ends,
                // setting the flags again every 10 ms. forceStop makes waitPageNumber leave its
                // poll and skip the timeout callback.
                while (printThread.isAlive()) {
                    cancelRequested = true;
                    forceStop = true;
                    HeartbeatState.getInstance().stopped = true;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
        }
        return result;
    }

    /**
     * 限制时间内收页码
     */

    public final Boolean waitPageNumber(InputStream inputStream, PrintCallback printCallback) throws IOException {
        // Loops until one of four things happens: the printer reports page totalPages, a cancel is
        // seen, an abnormal-response frame arrives or no data comes in time. Each pass polls
        // available() every 10 ms, reads up to 30 bytes, checks them for abnormal responses 0 to
        // 7, then looks for a page-number frame. Any other page number only reports progress and
        // starts another pass.
        boolean isContinuePrint = true;
        while (true) {
            if (cancelRequested) {
                return false;
            }

            int available = 0;
            int wait = 0;
            while (available == 0) {
                available = inputStream.available();
                wait++;
                try {
                    // The poll gives up after about 500 tries at 10 ms each, roughly five seconds.
                    // It gives up at once when forceStop is set by cancelJob.
                    if (forceStop || wait > 500) {
                        break;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        HeartbeatState.getInstance().stopped = true;
                        return false;
                    }
                    if (printCallback != null) {
                        printCallback.onAbnormalResponse(19);
                    }
                    HeartbeatState.getInstance().stopped = true;
                    return false;
                }
            }

            // No bytes arrived within the poll. After forceStop this returns false quietly;
            // otherwise it reports a page-number timeout and stops the heartbeat.
            if (available == 0) {
                assert printCallback != null;
                if (forceStop) {
                    LogFileUtils.e("D11PrintTask", "SDK-功能测试-D11-等待页数据第一次-取消线程—无回调取消状态：" + forceStop);
                } else {
                    LogFileUtils.e("D11PrintTask", "SDK-功能测试-D11-等待页数据第一次-超时—调起超时回调");
                    printCallback.onPageNumberReceivingTimeout();
                    HeartbeatState.getInstance().stopped = true;
                }
                return false;
            }

            byte[] rbBuf = new byte[30];
            // available() is read again just before the read. An empty stream here is handled as a
            // timeout, again without the callback once forceStop is set.
            if (inputStream.available() == 0) {
                assert printCallback != null;
                if (!forceStop) {
                    printCallback.onPageNumberReceivingTimeout();
                    HeartbeatState.getInstance().stopped = true;
                    LogFileUtils.e("D11PrintTask", "SDK-功能测试-D11-等待页数据第二次-超时—调起超时回调");
                }
                return false;
            }

            // The count returned by read is not used. Bytes past what arrived stay 0 from the new
            // array.
            inputStream.read(rbBuf);
            LogFileUtils.d("D11PrintTask", " SDK-功能测试-等待页码方法-心跳状态:" + HeartbeatState.getInstance().stopped + "，收到的数据 :" + ByteUtil.toHexLog(rbBuf));
            // Each abnormal response 0 to 7 is reported through the callback and ends the wait
            // with false. All except code 3 also set Constant.isExceptionExitPrint.
            if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(0))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(0);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(1))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(1);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(2))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(2);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(3))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(3);
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(4))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(4);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(5))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(5);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(6))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(6);
                Constant.isExceptionExitPrint = true;
                return false;
            } else if (DataCheck.isContainData(rbBuf, DataGenerator.generateAbnormalResponse(7))) {
                assert printCallback != null;
                printCallback.onAbnormalResponse(7);
                Constant.isExceptionExitPrint = true;
                return false;
            }

            LogFileUtils.d("D11PrintTask", "SDK-功能测试-解析页码数据-数据为:" + ByteUtil.toHexLog(rbBuf));
            // The page frame accepted here is HEAD, HEAD, PAGE_NUMBER, 0x02, high byte, low byte,
            // check byte, TAIL, TAIL: nine bytes, hence the i + 9 bound. The check byte must equal
            // the XOR of the four bytes from PAGE_NUMBER to the low byte. The scan does not stop
            // at a match, so the last valid frame in the buffer wins, and with none cur_page stays
            // -1.
            int cur_page = -1;
            int length = rbBuf.length;
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    if (rbBuf[i] == DataGenerator.HEAD) {
                        if (i + 9 <= length) {
                            if (rbBuf[i + 1] == DataGenerator.HEAD) {
                                if (rbBuf[i + 2] == DataGenerator.PAGE_NUMBER) {
                                    if (rbBuf[i + 3] == (byte) 0x02) {
                                        byte crc = rbBuf[i + 2];
                                        crc = (byte) (crc ^ rbBuf[i + 3]);
                                        crc = (byte) (crc ^ rbBuf[i + 4]);
                                        crc = (byte) (crc ^ rbBuf[i + 5]);
                                        if (crc == rbBuf[i + 6]) {
                                            if (rbBuf[7 + i] == DataGenerator.TAIL) {
                                                if (rbBuf[8 + i] == DataGenerator.TAIL) {
                                                    int highByte = ByteUtil.byte2int(rbBuf[i + 4]);
                                                    int lowByte = ByteUtil.byte2int(rbBuf[i + 5]);
                                                    // For example, if byte2int gives 1 for the high byte
                                                    // and 2 for the low byte, the page is 256 * 1 + 2 =
                                                    // 258.
                                                    cur_page = 256 * highByte + lowByte;
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

            LogFileUtils.d("D11PrintTask", "SDK-功能测试-解析页码数据-解析完成页码为:" + cur_page);
            // Both branches treat the page number the same way; the null-callback branch only
            // skips the progress report.
            if (printCallback != null) {
                if (cur_page != -1) {
                    printCallback.onPrintProgress(cur_page);
                }

                // The report one short of totalPages does not end the wait. During a cancel it
                // only marks the job aborted and clears isContinuePrint.
                if (cur_page == (totalPages - 1)) {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        isContinuePrint = false;
                    }
                }

                // The final page report ends the wait. dataSent is cleared so a later cancelJob
                // waits instead of sending its instruction, and the result is true only when no
                // cancel was requested.
                if (cur_page == totalPages) {
                    dataSent = false;
                    if (cancelRequested) {
                        abortedByCancel = true;
                        return false;
                    }
                    return isContinuePrint;
                }
            } else {
                if (cur_page == (totalPages - 1)) {
                    if (cancelRequested) {
                        abortedByCancel = true;
                        isContinuePrint = false;
                    }
                }

                if (cur_page == totalPages) {
                    dataSent = false;
                    if (cancelRequested) {
                        abortedByCancel = true;
                        return false;
                    }
                    return isContinuePrint;
                }
            }
        }
    }
}
