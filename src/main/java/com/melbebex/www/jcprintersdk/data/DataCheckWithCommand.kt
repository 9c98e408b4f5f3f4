/*
 * Parses text replies from the printer into integer codes. Each check method first uses
 * isContainData to find a fixed ASCII prefix anywhere in the reply. It then decodes the whole
 * reply as UTF-8, cuts it at an index equal to the prefix length, trims the rest, and maps or
 * parses it; a missing prefix gives -1. checkPrintQuantity instead reads a fixed byte range and
 * also reports the parsed count to a PrintCallback.
 */
package com.melbebex.www.jcprintersdk.data

import com.melbebex.www.jcprintersdk.callback.PrintCallback

class DataCheckWithCommand {
    companion object {
        /**
         * check printMode
         * @param byteArray ByteArray
         * @return Int
         */
        fun checkPrintMode(byteArray: ByteArray): Int {
            //RIBBON  = 0
            val ribbon = "RIBBON  = ".toByteArray(Charsets.UTF_8)
            if (isContainData(byteArray, ribbon)) {
                // Index 10 is the prefix length including its two spaces, so the value is read
                // correctly only when the prefix starts the reply; values other than 0 or 1 fall
                // through to -1.
                if ("0" == String(byteArray, Charsets.UTF_8).substring(10).trim()) {
                    return 0
                }
                if ("1" == String(byteArray, Charsets.UTF_8).substring(10).trim()) {
                    return 1
                }
            }
            return -1
        }

        /**
         * checkPrintQuantity
         * @param pageData ByteArray
         * @param printCallback PrintCallback
         * @return Int
         */
        fun checkPrintQuantity(pageData: ByteArray, printCallback: PrintCallback): Int {
            // Bytes 4 to 8 hold the count as text (five bytes, end index exclusive), so "00012"
            // parses to 12; a page shorter than 9 bytes throws, and non-numeric text makes
            // parseInt throw NumberFormatException.
            val result = String(pageData.copyOfRange(4, 9), Charsets.UTF_8)
            val printProgress = Integer.parseInt(result)
            // A parsed -1 is still returned, but it is not reported to the callback.
            if (-1 != printProgress) {
                printCallback.onPrintProgress(printProgress)
            }
            return printProgress
        }

        /**
         * checkPrinterDensity
         * @param byteArray ByteArray
         * @return Int
         */
        fun checkPrinterDensity(byteArray: ByteArray): Int {
            //DENSITY = 08
            val density = "DENSITY = ".toByteArray(Charsets.UTF_8)
            var returnDensity = -1
            if (isContainData(byteArray, density)) {
                // Text after the 10-byte prefix, trimmed, e.g. "DENSITY = 08" gives 8.
                val densityString = String(byteArray, Charsets.UTF_8).substring(10).trim()
                // Throws NumberFormatException if the text after the prefix is not a plain
                // integer.
                returnDensity = Integer.parseInt(densityString)
            }
            return returnDensity
        }

        /**
         * checkPrinterSpeed
         * @param byteArray ByteArray
         * @return Int
         */
        fun checkPrinterSpeed(byteArray: ByteArray): Int {
            //SPEED = 2
            val speed = "SPEED = ".toByteArray(Charsets.UTF_8)
            var returnSpeed = -1
            if (isContainData(byteArray, speed)) {
                // Text after the 8-byte "SPEED = " prefix, trimmed, e.g. "SPEED = 2" gives 2.
                val speedString = String(byteArray, Charsets.UTF_8).substring(8).trim()
                // As with density, non-numeric text after the prefix makes parseInt throw instead
                // of returning -1.
                returnSpeed = Integer.parseInt(speedString)
            }
            return returnSpeed
        }

        /**
         * checkPrinterLabelType
         * @param byteArray ByteArray
         * @return Int
         */
        fun checkPrinterLabelType(byteArray: ByteArray): Int {
            //SENSOR TYPE = GAP
            val labelType = "SENSOR TYPE = ".toByteArray(Charsets.UTF_8)
            var returnLabelType = -1
            if (isContainData(byteArray, labelType)) {
                // Index 14 is the prefix length; GAP maps to 1 and CONTINUOUS to 3, and any other
                // text after the prefix, whatever it says, maps to 2.
                if ("GAP" == String(byteArray, Charsets.UTF_8).substring(14).trim()) {
                    returnLabelType = 1
                } else if ("CONTINUOUS" == String(byteArray, Charsets.UTF_8).substring(14).trim()) {
                    returnLabelType = 3
                } else {
                    returnLabelType = 2
                }
            }
            return returnLabelType
        }

        /**
         * check source data contains src data or not
         * @param sources ByteArray
         * @param src ByteArray
         * @return Boolean
         */
        fun isContainData(sources: ByteArray, src: ByteArray): Boolean {
            val sourceLength = sources.size
            val srcLength = src.size
            // An empty pattern or an empty source gives false, so an empty pattern never counts as
            // contained.
            if (sourceLength == 0 || srcLength == 0) {
                return false
            }
            //外层循环
            for (i in 0 until sourceLength) {
                //判断首位元素值
                if (sources[i] == src[0] && i + srcLength <= sourceLength) {
                    var j = 1
                    //如果首位相等，继续判断其它位
                    while (j < srcLength) {
                        if (sources[i + j] != src[j]) {
                            break
                        }
                        j++
                    }
                    // j reaches srcLength only when the inner loop compared every byte without
                    // breaking, so this means a full match at position i.
                    if (j == srcLength) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
