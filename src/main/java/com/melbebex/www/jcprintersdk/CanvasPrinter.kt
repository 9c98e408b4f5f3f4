/*
 * Lays out one label page in millimetres, renders it to a bitmap, and sends it to the printer as
 * text commands followed by raw bitmap data, then waits for the printer to confirm the printed
 * count. The sizing startPage must run first: it resets the job state and stores the page size in
 * dots, which the canvas startPage, the draw methods and endPage all reuse. endPage keeps the
 * rendered bitmap, and commitPrint hands it to a new PrintThread that runs printPages and then
 * awaitPrintResult. The cancel flag and the running copy total sit in the companion as volatile
 * fields, so cancelJob called from another thread can stop a job the print thread is running.
 */
package com.melbebex.www.jcprintersdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import com.melbebex.www.jcprintersdk.callback.PrintCallback
import com.melbebex.www.jcprintersdk.data.DataCheckWithCommand
import com.melbebex.www.jcprintersdk.data.DataSendWithCommand
import com.melbebex.www.jcprintersdk.util.CommonDraw
import java.io.InputStream
import java.io.OutputStream

/**
 * Instances come only from getInstance, so all callers share one page size, one stored bitmap and
 * one job state.
 */
class CanvasPrinter private constructor() : PrintOperations {
    /**
     * Page width and height in printer dots, 8 per millimetre. The sizing startPage sets them, and
     * drawing, endPage and printPages read them.
     */
    private var width = 0
    private var height = 0
    /**
     * Holds the thread started by the most recent commitPrint.
     */
    private var printThread: PrintThread? = null
    /**
     * After endPage this holds exactly the last rendered page, and printPages sends only its first
     * element.
     */
    private val printBitmaps = ArrayList<Bitmap>()

    companion object {
        // Job state lives in the companion so the print thread and cancelJob see the same values.
        // printedCount sums the copies of every commit since startPage.
        @Volatile
        var printedCount = 0
        @Volatile
        var cancelled = false
        private var instance: CanvasPrinter? = null

        // Synchronized so that two threads calling it at the same time cannot create two
        // instances.
        @Synchronized
        fun getInstance(): CanvasPrinter {
            if (instance == null) {
                instance = CanvasPrinter()
            }
            return instance!!
        }
    }

    /**
     * Resets the cancel flag and the copy total, then stores the page in dots with one side capped
     * at 100 mm. Width is capped for rotations 0, 180 and any unlisted value, and height is capped
     * for 90 and 270. Example: rotation 0, width 120 mm and height 40.05 mm give 800 by 321 dots.
     */
    override fun startPage(width: Double, height: Double, rotation: Int, marginLeft: Double, marginTop: Double, marginRight: Double, marginBottom: Double) {
        cancelled = false
        printedCount = 0
        when (rotation) {
            0, 180 -> {
                this.width = if (width <= 100) width.toDots() else 100.0.toDots()
                this.height = height.toDots()
            }
            90, 270 -> {
                this.width = width.toDots()
                this.height = if (height <= 100) height.toDots() else 100.0.toDots()
            }
            else -> {
                this.width = if (width <= 100) width.toDots() else 100.0.toDots()
                this.height = height.toDots()
            }
        }
    }

    /**
     * Needs the sizing startPage first, because it passes the stored dot size on to CommonDraw.
     */
    override fun startPage(canvas: Canvas?, rotation: Int) {
        CommonDraw.startPage(canvas, width, height, rotation)
    }

    /**
     * Replaces any earlier page, so committing after several endPage calls prints only the last
     * one.
     */
    override fun endPage(rotation: Int) {
        val bitmap = CommonDraw.endPage(width, height, rotation)
        printBitmaps.clear()
        printBitmaps.add(bitmap)
    }

    override fun setStatus(status: Int) {
    }

    /**
     * Returns at once. Sending and waiting happen on the new thread, and results arrive only
     * through callback.
     */
    override fun commitPrint(firstCommit: Boolean, copies: Int, rotation: Int, protocolVersion: String?, os: OutputStream, `is`: InputStream, callback: PrintCallback) {
        printThread = PrintThread(copies, rotation, os, `is`, callback)
        printThread?.start()
    }

    /**
     * This is an inner class, so run reads the outer instance's stored bitmap, page size and
     * companion state.
     */
    inner class PrintThread internal constructor(private val copies: Int, private val rotation: Int, private val os: OutputStream, private val `is`: InputStream, private val callback: PrintCallback) : Thread() {
        override fun run() {
            super.run()
            printPages(copies, rotation, os, `is`, callback)
        }
    }

    /**
     * 打印
     */
    fun printPages(copies: Int, rotation: Int, os: OutputStream, `is`: InputStream, callback: PrintCallback) {
        // A cancel made before the thread gets here ends the job without writing anything or
        // calling callback.
        if (cancelled) {
            return
        }
        // Added before anything is sent, so the expected total includes these copies even if a
        // later step fails. A copy count below 1 counts as the one copy PRINT sends.
        printedCount += if (copies < 1) 1 else copies
        // These are whole millimetres for SIZE, truncated: 321 dots gives 40 mm, and 800 dots
        // gives 100 mm.
        val width = (this.width * 1.0 / 8).toInt()
        val height = (this.height * 1.0 / 8).toInt()
        // Bytes per bitmap row is the width rounded up to whole bytes. 800 dots gives 0 + 100 =
        // 100, and 803 dots gives 1 + 100 = 101.
        var bytesNumberPerRow = 1
        if (this.width % 8 == 0) {
            bytesNumberPerRow = 0
        }
        bytesNumberPerRow += this.width / 8
        val setSize = "SIZE " + width + " mm," + height + " mm" + "\r\n"
        val setGap = " GAP 6 mm,0 mm" + "\r\n"
        val setTear = "SET TEAR ON" + "\r\n"
        val setResponse = "SET RESPONSE ON" + "\r\n"
        val clear = "CLS" + "\r\n"
        // At 90 and 270 degrees the data is processBitmap(bitmap, height, width), so the header
        // states ceil(height / 8) bytes per row and width rows to match it.
        val bitmapSize = if (rotation == 90 || rotation == 270) "BITMAP 0,0," + (this.height + 7) / 8 + "," + this.width + ",1,"
        else "BITMAP 0,0," + bytesNumberPerRow + "," + this.height + ",1,"
        val print = "PRINT " + (if (copies < 1) 1 else copies) + "\r\n"
        // endPage must run before commitPrint. Otherwise error 5 is reported and nothing is written.
        if (printBitmaps.size == 0) {
            callback.onAbnormalResponse(5)
            return
        }
        val bitmap = printBitmaps[0]
        // For quarter-turn rotations processBitmap gets height and width swapped.
        val bitmapData = if (rotation == 90 || rotation == 270) {
            BitmapConverter.processBitmap(bitmap, this.height, this.width)
        } else {
            BitmapConverter.processBitmap(bitmap, this.width, this.height)
        }
        // Kotlin's toByteArray encodes as UTF-8, which for these ASCII commands gives one byte per
        // character.
        val size = setSize.toByteArray()
        val gap = setGap.toByteArray()
        val tear = setTear.toByteArray()
        val response = setResponse.toByteArray()
        val cls = clear.toByteArray()
        val bitmapHeader = bitmapSize.toByteArray()
        // Only two replies decide the path. If setPrintParams does not accept SIZE or SET TEAR ON,
        // error 16 is reported and no bitmap is sent, while the GAP result does not change the
        // path. CLS, the BITMAP header, the pixel data and PRINT are joined into a single write.
        val printByte = print.toByteArray()
        //先发起一次请求
        DataSendWithCommand.repeatRequestAndTimeout(os, response)
        //设置打印参数尺寸
        if (DataSendWithCommand.setPrintParams(os, `is`, size)) {
            //设置打印参数间隙
            DataSendWithCommand.setPrintParams(os, `is`, gap)
            //设置打印参数分断纸
            if (DataSendWithCommand.setPrintParams(os, `is`, tear)) {
                //下发打印数据
                DataSendWithCommand.repeatRequestAndTimeout(os, cls + bitmapHeader + bitmapData + printByte)
                //等待打印结果
                awaitPrintResult(`is`, callback)
            } else {
                // Reached when SET TEAR ON is not accepted. The page data is never sent.
                callback.onAbnormalResponse(16)
            }
        } else {
            // Reached when SIZE is not accepted. GAP, SET TEAR ON and the page data are then never
            // sent.
            callback.onAbnormalResponse(16)
        }
    }

    override fun drawText(canvas: Canvas?, content: String?, x: Double, y: Double, width: Double, height: Double, fontSize: Double, letterSpacing: Double, lineSpacing: Float,
                   align: Byte, rotation: Int, style: Int, autoWrap: Boolean, fontName: String?) {
        CommonDraw.drawText(canvas, content, x.toDots(), y.toDots(), width.toDots(), height.toDots(), fontSize.toDots(), letterSpacing.toDots(),
                lineSpacing, align, rotation, style, autoWrap, fontName)
    }

    override fun drawText(canvas: Canvas?, content: String?, x: Double, y: Double, width: Double, height: Double, fontSize: Double, letterSpacing: Double, lineSpacing: Float, align: Byte, rotation: Int, style: Int, autoWrap: Boolean, typeface: Typeface?) {
        CommonDraw.drawText(canvas, content, x.toDots(), y.toDots(), width.toDots(), height.toDots(), fontSize.toDots(), letterSpacing.toDots(),
                lineSpacing, align, rotation, style, autoWrap, typeface)
    }

    override fun drawBarCode(canvas: Canvas, content: String, codeType: Int, x: Double, y: Double, width: Double, height: Double, textSize: Double, textHeight: Double, textPosition: Int, rotation: Int) {
        // Unlike the other draw methods, this one also passes the page size in dots as set by
        // startPage.
        CommonDraw.drawBarCode(canvas, content, codeType, x.toDots(), y.toDots(), width.toDots(), height.toDots(), textSize.toDots(), textHeight.toDots(), textPosition, rotation, this.width, this.height)
    }

    override fun drawQrCode(canvas: Canvas?, content: String?, x: Double, y: Double, width: Double, rotation: Int) {
        CommonDraw.drawQrCode(canvas, content, x.toDots(), y.toDots(), width.toDots(), rotation)
    }

    override fun drawBitmap(canvas: Canvas?, bitmap: Bitmap?, x: Double, y: Double, width: Double, height: Double, rotation: Int) {
        CommonDraw.drawBitmap(canvas, bitmap, x.toDots(), y.toDots(), width.toDots(), height.toDots(), rotation)
    }

    override fun drawLine(canvas: Canvas?, xStart: Double, yStart: Double, xEnd: Double, yEnd: Double, lineWidth: Double, lineType: Int) {
        CommonDraw.drawLine(canvas, xStart.toDots(), yStart.toDots(), xEnd.toDots(), yEnd.toDots(), lineWidth.toDots(), lineType)
    }

    override fun drawLine(canvas: Canvas?, xStart: Double, yStart: Double, xEnd: Double, yEnd: Double, lineWidth: Double, dashOn: Double, dashOff: Double, lineType: Int) {
        CommonDraw.drawLine(canvas, xStart.toDots(), yStart.toDots(), xEnd.toDots(), yEnd.toDots(), lineWidth.toDots(), dashOn.toDots(), dashOff.toDots(), lineType)
    }

    override fun drawRoundRect(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, radius: Double, lineWidth: Double, lineType: Int, fill: Int) {
        CommonDraw.drawRoundRect(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), radius.toDots(), lineWidth.toDots(), lineType, fill)
    }

    override fun drawRoundRect(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, radius: Double, lineWidth: Double, dashOn: Double, dashOff: Double, lineType: Int, fill: Int) {
        CommonDraw.drawRoundRect(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), radius.toDots(), lineWidth.toDots(), dashOn.toDots(), dashOff.toDots(), lineType, fill)
    }

    override fun drawCircle(canvas: Canvas?, x: Double, y: Double, radius: Double, lineWidth: Double, fill: Int) {
        CommonDraw.drawCircle(canvas, x.toDots(), y.toDots(), radius.toDots(), lineWidth.toDots(), fill)
    }

    override fun drawCircle(canvas: Canvas?, x: Double, y: Double, radius: Double, lineWidth: Double, dashOn: Double, dashOff: Double, fill: Int) {
        CommonDraw.drawCircle(canvas, x.toDots(), y.toDots(), radius.toDots(), lineWidth.toDots(), dashOn.toDots(), dashOff.toDots(), fill)
    }

    override fun drawOval(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, lineWidth: Double, lineType: Int, fill: Int) {
        CommonDraw.drawOval(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), lineWidth.toDots(), lineType, fill)
    }

    override fun drawOval(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, lineWidth: Double, dashOn: Double, dashOff: Double, lineType: Int, fill: Int) {
        CommonDraw.drawOval(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), lineWidth.toDots(), dashOn.toDots(), dashOff.toDots(), lineType, fill)
    }

    override fun drawRectangle(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, lineWidth: Double, lineType: Int, fill: Int) {
        CommonDraw.drawRectangle(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), lineWidth.toDots(), lineType, fill)
    }

    override fun drawRectangle(canvas: Canvas?, x: Double, y: Double, width: Double, height: Double, lineWidth: Double, dashOn: Double, dashOff: Double, lineType: Int, fill: Int) {
        CommonDraw.drawRectangle(canvas, x.toDots(), y.toDots(), width.toDots(), height.toDots(), lineWidth.toDots(), dashOn.toDots(), dashOff.toDots(), lineType, fill)
    }

    //毫米转换为点数（每毫米8点），向上取整
    fun Double.toDots(): Int {
        // As a member extension, this can only be called where a CanvasPrinter is in scope.
        val result = this * 8
        // Any fraction of at least 1e-10 rounds up, and smaller remainders are dropped. For
        // example, 12.3 mm gives 98.4 and then 99, and 10 mm gives exactly 80.
        return if (result - kotlin.math.floor(result) >= 1e-10) {
            result.toInt() + 1
        } else {
            result.toInt()
        }
    }

    /**
     * Returns true only when the printer reports state "00" with a count equal to printedCount. A
     * "00" with any other count keeps reading the next reply. Cancel is checked before each read.
     * Every outcome but a cancel, success included, is reported to callback here.
     */
    fun awaitPrintResult(`is`: InputStream, callback: PrintCallback): Boolean {
        while (true) {
            if (cancelled) {
                return false
            }
            var len = 0
            var timeout = 0
            // Polls up to about 500 times at 10 ms, about 5 s, for any byte to arrive. This first
            // wait does not check cancelled.
            while (len == 0) {
                len = `is`.available()
                timeout++
                if (timeout > 500) {
                    break
                }
                Thread.sleep(10)
            }
            if (len != 0) {
                // At least 10 bytes must be buffered before reading, and a single read takes at
                // most 20. A reply that stays shorter for about 500 tries of 5 ms (about 2.5 s) is
                // reported as a timeout; a cancel ends this wait too.
                timeout = 0
                while (`is`.available() < 10) {
                    if (cancelled) {
                        return false
                    }
                    timeout++
                    if (timeout > 500) {
                        callback.onPageNumberReceivingTimeout()
                        return false
                    }
                    Thread.sleep(5)
                }
                // One read takes at most 20 bytes. Unused slots stay zero, and bytes beyond 20
                // stay in the stream for the next pass.
                val bytes = ByteArray(20)
                `is`.read(bytes)
                // checkPrintQuantity parses the raw bytes, and the count it returns is compared
                // with printedCount below.
                val queryResult = DataCheckWithCommand.checkPrintQuantity(bytes, callback)
                // Bytes 1 and 2 hold the state as two characters, decoded as UTF-8 by Kotlin's
                // String constructor.
                val state = String(bytes.copyOfRange(1, 3))
                when (state) {
                    "00" -> if (queryResult == printedCount) {
                        callback.onPrintPageCompleted()
                        return true
                    }
                    "01" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "02" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "03" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "04" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "05" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "08" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "09" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "0A" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "0B" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "0C" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "0D" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "10" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    "20" -> {
                        callback.onPrintProgress(7)
                        return false
                    }
                    else -> {
                        callback.onAbnormalResponse(17)
                        return false
                    }
                }
            } else {
                // Reached when no byte arrived during the first wait.
                callback.onPageNumberReceivingTimeout()
                return false
            }
        }
    }

    /**
     * Only raises the flag and sends nothing to the printer. The print thread sees the flag at its
     * next check in printPages or awaitPrintResult, so data already written is not recalled.
     */
    override fun cancelJob(os: OutputStream?, `is`: InputStream?, callback: PrintCallback?): Boolean {
        cancelled = true
        return false
    }

    override fun endJob(os: OutputStream?, `is`: InputStream?, callback: PrintCallback?): Boolean {
        // Returns without any I/O and needs no earlier call.
        return true
    }

}
