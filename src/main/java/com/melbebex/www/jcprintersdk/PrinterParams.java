/*
 * Holds a printer's reported identity, limits and settings in public mutable fields; the String
 * fields start empty, not null. clone gives an independent copy, equals compares every field and
 * hashCode only seven of them.
 */
package com.melbebex.www.jcprintersdk;

import java.util.Objects;

/**
 * What a type-99 printer reported about itself and its settings.
 */
public class PrinterParams implements Cloneable {
    public int deviceType;
    /**
     * Starts as "" so reads need no null check until something assigns null.
     */
    public String deviceName = "";
    /** "X.Y"; never null. */
    public String softwareVersion = "";
    public String hardwareVersion = "";
    public String deviceAddress = "";
    public int addressTypeCode;
    public int printDpi;
    public int printWidth;
    public String serialNumber = "";
    public String systemInfo = "";
    public String manufactureInfo = "";
    public int printerStatus;
    public int capabilities;
    public int supportedFeatures;
    /** Bit 0: no flow control needed; bit 1: strings not in UTF-8; bits 4-7: features. */
    public int deviceFlags;
    public int gapType;
    public int printDensity;
    public int printSpeed;
    /** In 0.1 mm. */
    public int gapLength;
    public int motorMode;
    public int autoPowerOff;
    public int language;
    public int maxPrintDensity;
    public int maxPrintSpeed;
    public int maxGapType;
    /** Texts of the model, vendor and firmware replies. */
    public String modelInfo = "";
    public String vendorInfo = "";
    public String firmwareInfo = "";

    /**
     * Stores text as given, null included; equals copes through Objects.equals.
     */
    public void setModelInfo(String text) {
        modelInfo = text;
    }

    public void setVendorInfo(String text) {
        vendorInfo = text;
    }

    public void setFirmwareInfo(String text) {
        firmwareInfo = text;
    }

    @Override
    public PrinterParams clone() {
        try {
            // super.clone copies every field; all are primitives or immutable Strings, so the copy
            // shares nothing that can change under the original.
            return (PrinterParams) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice: the class implements Cloneable, so Object.clone does not
            // throw.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrinterParams)) {
            return false;
        }
        PrinterParams o = (PrinterParams) obj;
        // Strings go through Objects.equals because setters and direct writes can store null; for
        // example, two params differing only in firmwareInfo are unequal.
        return deviceType == o.deviceType && Objects.equals(deviceName, o.deviceName)
                && Objects.equals(softwareVersion, o.softwareVersion) && Objects.equals(hardwareVersion, o.hardwareVersion)
                && Objects.equals(deviceAddress, o.deviceAddress) && addressTypeCode == o.addressTypeCode
                && printDpi == o.printDpi && printWidth == o.printWidth && Objects.equals(serialNumber, o.serialNumber)
                && Objects.equals(systemInfo, o.systemInfo) && Objects.equals(manufactureInfo, o.manufactureInfo)
                && printerStatus == o.printerStatus && capabilities == o.capabilities
                && supportedFeatures == o.supportedFeatures && deviceFlags == o.deviceFlags && gapType == o.gapType
                && printDensity == o.printDensity && printSpeed == o.printSpeed && gapLength == o.gapLength
                && motorMode == o.motorMode && autoPowerOff == o.autoPowerOff && language == o.language
                && maxPrintDensity == o.maxPrintDensity && maxPrintSpeed == o.maxPrintSpeed && maxGapType == o.maxGapType
                && Objects.equals(modelInfo, o.modelInfo) && Objects.equals(vendorInfo, o.vendorInfo)
                && Objects.equals(firmwareInfo, o.firmwareInfo);
    }

    @Override
    public int hashCode() {
        // Hashes seven fields that equals also compares, so equal params always hash alike; params
        // differing only in, say, printDensity share a hash and fall back to equals.
        return Objects.hash(deviceType, deviceName, softwareVersion, deviceAddress, printDpi, printWidth, serialNumber);
    }
}
