package com.melbebex.www.jcprintersdk.bean;

/**
 * A printer found on the LAN by PrinterSearchTask: the name it announced and the IP address its
 * answer came from.
 */
public class PrinterDevice {
    private final String deviceName;
    private final String ipAddress;

    public PrinterDevice(String deviceName, String ipAddress) {
        this.deviceName = deviceName;
        this.ipAddress = ipAddress;
    }

    /**
     * Never null.
     */
    public String getDeviceName() {
        return deviceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
