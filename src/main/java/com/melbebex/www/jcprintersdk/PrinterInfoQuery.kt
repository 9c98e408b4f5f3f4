/*
 * Answers printer information queries. Speed, label type, mode and density are read from the
 * printer. For each one, a request built by DataGeneratorWithCommand is sent through
 * DataSendWithCommand.repeatRequestAndTimeout, the last two bytes of the reply are dropped, and a
 * DataCheckWithCommand check parses the rest. The other queries do no I/O and return -2, "-2" or a
 * map of fixed values.
 */
package com.melbebex.www.jcprintersdk

import com.melbebex.www.jcprintersdk.callback.Callback
import com.melbebex.www.jcprintersdk.data.DataCheckWithCommand
import com.melbebex.www.jcprintersdk.data.DataGeneratorWithCommand
import com.melbebex.www.jcprintersdk.data.DataSendWithCommand
import java.io.InputStream
import java.io.OutputStream

class PrinterInfoQuery : PrinterInfoApi {
    override fun getPrinterHeaderType(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        // Returns without touching os or is. The same holds for every method here that returns -2
        // or "-2".
        return -2
    }

    /**
     * The map always holds these seven keys, with empty strings and -2 values, whatever
     * rfidVersion is.
     */
    override fun getRfidInfo(os: OutputStream?, `is`: InputStream?, callback: Callback?, rfidVersion: String?): HashMap<String, Any> {
        //存储所需RFID信息的hashMap
        val map = HashMap<String, Any>(7)
        //Uuid
        map["RfidUuid"] = ""
        map["RfidBarCode"] = ""
        map["RfidBatchSerialNumber"] = ""
        map["RfidAllPaperMetres"] = -2
        map["RfidUsedPaperMetres"] = -2
        map["RfidConsumablesType"] = -2
        map["RfidDefaultState"] = -2
        return map
    }

    override fun checkRfidVersion(rfidVersion: String?, os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        return -2
    }

    override fun getPrinterSpeed(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        val receivingData = DataSendWithCommand.repeatRequestAndTimeout(os, `is`, DataGeneratorWithCommand.generateGetPrinterSpeedInstruction())
        // The last two bytes of the reply are cut before parsing. A reply shorter than two bytes
        // makes copyOf throw NegativeArraySizeException.
        return DataCheckWithCommand.checkPrinterSpeed(receivingData.copyOf(receivingData.size - 2))
    }

    override fun getPrinterLabelType(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        val receivingData = DataSendWithCommand.repeatRequestAndTimeout(os, `is`, DataGeneratorWithCommand.generateGetPrinterLabelTypeInstruction())
        // Uses the same send, trim and parse steps as getPrinterSpeed, with the label-type
        // instruction and checker.
        return DataCheckWithCommand.checkPrinterLabelType(receivingData.copyOf(receivingData.size - 2))
    }

    override fun getPrinterVersionNumber(os: OutputStream?, `is`: InputStream?, callback: Callback?): String {
        return "-2"
    }

    override fun getPrinterMode(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        val receivingData = DataSendWithCommand.repeatRequestAndTimeout(os, `is`, DataGeneratorWithCommand.generateGetPrinterModeInstruction())
        // Uses the same steps as getPrinterSpeed, with the mode instruction and checkPrintMode.
        return DataCheckWithCommand.checkPrintMode(receivingData.copyOf(receivingData.size - 2))
    }

    override fun getPrinterSoftVersionNumber(os: OutputStream?, `is`: InputStream?, callback: Callback?): String {
        return "-2"
    }

    override fun getPrinterStatus(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        return -2
    }

    override fun getPrintDensity(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        val receivingData = DataSendWithCommand.repeatRequestAndTimeout(os, `is`, DataGeneratorWithCommand.generateGetPrinterDensityInstruction())
        // Uses the same steps as getPrinterSpeed, with the density instruction and checker.
        return DataCheckWithCommand.checkPrinterDensity(receivingData.copyOf(receivingData.size - 2))
    }

    override fun getPrinterHardwareVersionNumber(os: OutputStream?, `is`: InputStream?, callback: Callback?): String {
        return "-2"
    }

    override fun isExistMaterialRfid(os: OutputStream?, `is`: InputStream?, callback: Callback?): Int {
        return -2
    }
}
