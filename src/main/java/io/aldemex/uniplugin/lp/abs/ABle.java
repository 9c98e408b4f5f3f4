/*
 * Abstract base for Bluetooth label-printer drivers that implement IBleAction. It holds the
 * callback listener, the printer address and name, and print quality and speed, plus shared type
 * and key-name constants for subclasses.
 */
package io.aldemex.uniplugin.lp.abs;

public abstract class ABle implements IBleAction{

    protected LpUtilListener lpUtilListener;

    // 打印机蓝牙地址
    protected String mAddress;

    // 打印机蓝牙名字
    protected String name;

    public static final String TYPE_B11 = "B11";
    public static final String TYPE_B3S = "B3S";

    /**
     * Both settings start at the DEFAULT constants of 3 declared below; those constants are
     * compile-time values, so referring to them earlier in the file is allowed.
     */
    protected int printQuality = DEFAULT_QUALITY;
    protected int printSpeed = DEFAULT_SPEED;

    protected static final String KeyPrintDensity = "PrintDensity";
    protected static final String KeyPrintQuality = "PrintQuality";
    protected static final String KeyPrintSpeed = "PrintSpeed";
    protected static final String KeyLastPrinterName = "LastPrinterName";
    protected static final String KeyLastPrinterMac = "LastPrinterMac";
    protected static final String KeyLastPrinterType = "LastPrinterType";


    public static final int DEFAULT_QUALITY = 3;
    public static final int DEFAULT_SPEED = 3;
}
