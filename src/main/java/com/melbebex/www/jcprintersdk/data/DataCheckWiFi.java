package com.melbebex.www.jcprintersdk.data;

/**
 * Reply checks for the WiFi link. WiFi replies are the binary stream replies unchanged
 * (InstructionSetWiFi), so the checks are those of DataCheck.
 */
public class DataCheckWiFi {
    /**
     * The WiFi counterpart of DataCheck.sAllowReportException; PrinterManager clears it instead of
     * DataCheck's at each submit on the WiFi link.
     */
    public static volatile boolean sAllowReportException = true;

    public static boolean isContainData(byte[] data, byte[] pattern) {
        return DataCheck.isContainData(data, pattern);
    }

    public static boolean isContainDataHead(byte[] data, byte[] head, int n) {
        return DataCheck.isContainDataHead(data, head, n);
    }

    /**
     * The printer type of a type reply, or -1.
     */
    public static int checkPrinterInfo(int index, byte[] reply) {
        return DataCheck.checkPrinterInfo(index, reply);
    }
}
