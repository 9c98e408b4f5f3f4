/*
 * Applies printer settings over a pair of streams: each setter builds an instruction with
 * DataGeneratorWithCommand and sends it through DataSendWithCommand.repeatRequestAndTimeout. For
 * density, speed and label type, the value is first clamped to its range and sent. After a 30 ms
 * pause it is read back with the matching get instruction, the reply loses its last two bytes, and
 * DataCheckWithCommand parses it. The setter returns 0 if the read-back equals the value sent and
 * -1 if not. Paper type is sent with no read-back, and reset sends its instruction and returns -2
 * like the remaining setters.
 */
package com.melbebex.www.jcprintersdk

import com.melbebex.www.jcprintersdk.callback.Callback
import com.melbebex.www.jcprintersdk.data.DataCheckWithCommand
import com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand
import com.melbebex.www.jcprintersdk.data.DataSendWithCommand
import java.io.InputStream
import java.io.OutputStream

class PrinterSettingSender : PrinterSettingApi {

    /**
     * 设置打印浓度
     * @param density Int    [0-15]
     * @return Int
     */
    override fun setPrintDensity(macAddress: String?, density: Int, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        // Clamps to [0, 15] in two steps, so 20 becomes 15 and -3 becomes 0; the clamped value,
        // not the argument, is what gets compared below.
        var usedValue = if (density > 15) 15 else density
        usedValue = if (usedValue < 0) 0 else usedValue
        DataSendWithCommand.repeatRequestAndTimeout(outputStream, DataGeneratorWithCommand.generateSetPrinterDensityInstruction(usedValue))
        // Waits 30 ms after the set instruction before sending the query, keeping the set-then-get
        // order that the read-back check relies on.
        Thread.sleep(30)
        val getPrinterDensityResponse = DataSendWithCommand.repeatRequestAndTimeout(outputStream, inputStream, DataGeneratorWithCommand.generateGetPrinterDensityInstruction())
        // Drops the final two bytes of the reply before parsing; a reply shorter than two bytes
        // makes copyOf throw NegativeArraySizeException.
        val trimmedResponse = getPrinterDensityResponse.copyOf(getPrinterDensityResponse.size - 2)
        val checkValue = DataCheckWithCommand.checkPrinterDensity(trimmedResponse)
        // A reply without the DENSITY prefix parses to -1, which never equals a clamped value, so
        // the result is -1 as well as on a mismatch.
        return if (usedValue != checkValue) {
            -1
        } else {
            0
        }
    }

    /**
     * 设置打印速度
     * @param speed Int    [1-4]
     * @return Int
     */
    override fun setPrintSpeed(speed: Int, firmwareVersion: String?, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        // Clamped to [1, 4] and then shifted up by one, so the code sent and expected back runs
        // from 2 to 5: speed 3 becomes 4, and speed 9 becomes 5.
        var usedValue = if (speed > 4) 4 else speed
        usedValue = if (usedValue < 1) 1 else usedValue
        usedValue += 1
        DataSendWithCommand.repeatRequestAndTimeout(outputStream, DataGeneratorWithCommand.generateSetPrinterSpeedInstruction(usedValue))
        Thread.sleep(30)
        val getPrinterSpeedResponse = DataSendWithCommand.repeatRequestAndTimeout(outputStream, inputStream, DataGeneratorWithCommand.generateGetPrinterSpeedInstruction())
        val trimmedResponse = getPrinterSpeedResponse.copyOf(getPrinterSpeedResponse.size - 2)
        val checkValue = DataCheckWithCommand.checkPrinterSpeed(trimmedResponse)
        // Compares against the shifted code, so a printer reporting SPEED = 4 confirms a request
        // for speed 3.
        return if (usedValue != checkValue) {
            -1
        } else {
            0
        }
    }

    /**
     * 设置纸张类型
     * @param mode Int    [1-2]
     * @return Int
     */
    override fun setPaperType(mode: Int, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        // Clamped to [1, 2] and sent; no reply is read, so 0 only means that the send call
        // returned.
        var usedValue = if (mode > 2) 2 else mode
        usedValue = if (usedValue < 1) 1 else usedValue
        DataSendWithCommand.repeatRequestAndTimeout(outputStream, DataGeneratorWithCommand.generateSetPrinterModeInstruction(usedValue))

        return 0
    }

    /**
     * 设置传感器类型
     * @param labelType Int    [1间隙2黑标3连续]
     * @return Int
     */
    override fun setLabelType(labelType: Int, softwareVersion: String, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        // Clamped to [1, 3]; checkPrinterLabelType maps the reply back to the same codes (GAP 1,
        // CONTINUOUS 3, any other text 2).
        var usedValue = if (labelType > 3) 3 else labelType
        usedValue = if (usedValue < 1) 1 else usedValue
        DataSendWithCommand.repeatRequestAndTimeout(outputStream, DataGeneratorWithCommand.generateSetPrinterLabelTypeInstruction(usedValue))
        Thread.sleep(30)
        val getPrinterLabelTypeResponse = DataSendWithCommand.repeatRequestAndTimeout(outputStream, inputStream, DataGeneratorWithCommand.generateGetPrinterLabelTypeInstruction())
        val trimmedResponse = getPrinterLabelTypeResponse.copyOf(getPrinterLabelTypeResponse.size - 2)
        // A reply without the SENSOR TYPE prefix parses to -1, which never equals a clamped value,
        // so the result is -1.
        return if (usedValue != DataCheckWithCommand.checkPrinterLabelType(trimmedResponse)) {
            -1
        } else {
            0
        }
    }

    /**
     * 重置
     * @param outputStream OutputStream?
     * @param inputStream InputStream?
     * @param progressCallback Callback?
     * @return Int
     */
    override fun reset(outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        // Sends the reset instruction without reading any reply, then returns -2 once the send
        // call returns.
        DataSendWithCommand.repeatRequestAndTimeout(outputStream, DataGeneratorWithCommand.generateSetPrinterResetInstruction())
        return -2
    }

    /**
     * 设置打印偏移
     * @param offset Int
     * @return Int
     */
    override fun setPaperOffset(offset: Int, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        return -2
    }

    override fun setLabelSize(rotate: String?, labelWidth: String?, labelHeight: String?, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        return -2
    }

    override fun setPrintDirection(direction: Int, rotate: String?, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        return -2
    }

    override fun setCutterMode(mode: Int, outputStream: OutputStream?, inputStream: InputStream?, progressCallback: Callback?): Int {
        return -2
    }
}
