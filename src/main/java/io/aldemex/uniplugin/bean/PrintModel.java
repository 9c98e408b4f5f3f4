/*
 * Describes one element on a label: its kind (one of the TYPE_ constants), position, size, scale,
 * rotation, alignment and typeface.
 */
package io.aldemex.uniplugin.bean;

public class PrintModel {
    /**
     * type:1,    //1：文字 2：条形码 3：二维码 4：图片 5：画线
     * orientation:0, //方向：0、90、180、270
     */

    public static final int TYPE_TEXT = 1;
    public static final int TYPE_BARCODE = 2;
    public static final int TYPE_QR_CODE = 3;
    public static final int TYPE_IMG = 4;
    public static final int TYPE_LINE = 5;


    public int type;
    public String content;
    public double x;
    public double y;
    public double width;
    public double height;
    public double scale;
    public int orientation;
    public int alignment;
    public int typeface;

    /**
     * PrintInfo.parsePrintBean fills this with the bean value found under content.
     */
    public String contentValue;
}
