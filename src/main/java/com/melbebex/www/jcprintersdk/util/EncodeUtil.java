/*
 * Turns text into Android bitmaps of QR codes and one-dimensional barcodes with ZXing writers,
 * then adds readable text or a centered logo. For a barcode, createBarcode formats the content
 * through BarCodeUtil and asks the type's writer for the module count. When the target width is
 * not an exact multiple of that count, it encodes at the next larger multiple and scales back down
 * horizontally. It then draws the text with showContent or showEan13Content, using text from
 * processingContent. QR codes follow a similar path through CommonBitmapUtil.flex and addLogo.
 * Every method is static and no state is shared between calls.
 */
package com.melbebex.www.jcprintersdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.melbebex.www.jcprintersdk.CommandBuilder;

import java.util.HashMap;
import java.util.Map;

public class EncodeUtil {

    /**
     * processingContent appends a check digit only when the content length equals one of these
     * exactly, for example 12 digits for EAN-13, giving 13.
     */
    public static final int EAN_13_NEED_FILL_LENGTH = 12;   //EAN13需要填充的长度
    public static final int UPC_A_NEED_FILL_LENGTH = 11;   //UPC-A需要填充的长度
    public static final int UPC_E_NEED_FILL_LENGTH = 7;    //UPC-E需要填充的长度
    public static final int EAN_8_NEED_FILL_LENGTH = 7;    //EAN-8需要填充的长度

    /**
     * Type codes shared by createBarcode, processingContent, showContent and
     * getBarCodeStandardWidth; in the switch statements an unlisted value falls through to Code
     * 128.
     */
    public static final int CODE_128 = 20;   //条码类型 -Code 128
    public static final int UPC_A = 21;   //条码类型 -UPC-A
    public static final int UPC_E = 22;   //条码类型 -UPC-E
    public static final int EAN_13 = 23;   //条码类型 -EAN13
    public static final int EAN_8 = 24;   //条码类型 -EAN8
    public static final int CODE_39 = 25;   //条码类型 -Code 39
    public static final int CODE_93 = 26;   //条码类型 -Code 93
    public static final int CODABAR = 27;   //条码类型 -库德巴码
    public static final int ITF = 28;   //条码类型 -交叉25

    /**
     * @param content   二维码内容
     * @param qrCodeLen 二维码边长
     * @param logo      二维码中心的logo
     * @return 二维码
     */
    public static Bitmap createQrCode(String content, int qrCodeLen, Bitmap logo) {

        try {
            // Null or empty content returns null before any encoding.
            if (content == null || "".equals(content)) {
                return null;
            }

            //配置参数
            Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L); //QR中使用的误差矫正等级
            // A margin of 0 leaves no quiet zone, so the modules reach the bitmap edges.
            hst.put(EncodeHintType.MARGIN, 0);

            //以二维码边长作为编码的宽和高
            BitMatrix qrCodeGrid = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrCodeLen, qrCodeLen, hst);
            int width = qrCodeGrid.getWidth();
            int height = qrCodeGrid.getHeight();

            //生成位图
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (qrCodeGrid.get(x, y)) {
                        // Pixels that are not set stay at the array default 0, which in ARGB_8888
                        // is fully transparent, so only the set modules become opaque black.
                        pixels[y * width + x] = 0xFF000000;
                    }
                }
            }

            //返回生成条码图
            Bitmap qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // flex runs only when the matrix came back narrower than the requested side,
            // stretching it to qrCodeLen square.
            if (qrCodeLen > width) {
                qrCodeBitmap = CommonBitmapUtil.flex(qrCodeBitmap, qrCodeLen, qrCodeLen);
            }

            // The logo is composited after resizing, so its 1/5 scale in addLogo is taken from the
            // final bitmap width.
            if (logo != null) {
                qrCodeBitmap = addLogo(qrCodeBitmap, logo);
            }
            return qrCodeBitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 生成条码图片
     *
     * @param contents     内容
     * @param displayValue 显示值
     * @param type         条码类型
     * @param barcodeLen   条码边长
     * @param barcodeHei   条码边高
     * @param textSize     字号
     * @param textHeight   字高
     * @param textPosition 位置
     * @return 条码图片
     */
    public static Bitmap createBarcode(String contents, String displayValue, int type, int barcodeLen, int barcodeHei, int textSize, int textHeight, int textPosition) {

        Bitmap oneDCodeBitmap;
        BitMatrix matrix = null;
        Map<EncodeHintType, Object> hst;
        int codeWidth = 0; //未拉伸实际宽度
        int ean13Width = 0; //EAN13条码有效宽度
        boolean isScale = false; //是否拉伸
        float barHeight;

        try {

            //处理条码内容,补数或者添加起始位和终止位
            String barcodeContent = BarCodeUtil.barcodeContentFormat(type, contents);

            //配置参数
            hst = new HashMap<EncodeHintType, Object>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "uft-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); //QR中使用的误差矫正等级
            // Zero margin keeps the module count from the writer equal to the encoded width, which
            // the multiple-of-width arithmetic below relies on.
            hst.put(EncodeHintType.MARGIN, 0);

            // A zero width or height returns null before any writer is called; negative values are
            // not checked here.
            if (barcodeHei == 0 || barcodeLen == 0) {
                return null;
            }
            //当需要显示内容时,条码高度减去文字高度
            if (textPosition == 2) {
                barHeight = barcodeHei;
            } else {
                barHeight = barcodeHei - textHeight;
            }
            // EAN-13 always keeps the full height because showEan13Content cuts the digit area out
            // of the bars instead of stacking text below them. For the other types, a text height
            // at or above the barcode height falls back to full height rather than a zero or
            // negative bar height.
            if (type == EAN_13) {
                barHeight = barcodeHei;
            } else {
                if (barHeight <= 0) {
                    barHeight = barcodeHei;
                }
            }

            //获取标准宽度,判断是否拉伸
            switch (type) {
                case UPC_A:
                    // UPC-A is measured as EAN-13 with a leading zero, since a UPC-A symbol has
                    // the same bar layout as that EAN-13 code.
                    codeWidth = new EAN13Writer().encode("0" + barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.UPC_A, actualWidth, (int) barHeight, hst);
                    } else {
                        // This branch passes barcodeHei rather than barHeight as the height, but
                        // the pixel copy below only reads the first barHeight rows.
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.UPC_A, barcodeLen, barcodeHei, hst);
                    }
                    break;
                case UPC_E:
                    codeWidth = new UPCEWriter().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.UPC_E, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.UPC_E, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case EAN_13:
                    codeWidth = new EAN13Writer().encode(barcodeContent).length;
                    // The bars of EAN-13 get 95/106 of the requested width, and the remainder on
                    // the left is kept for the leading digit, e.g. barcodeLen 212 gives ean13Width
                    // 190 and a 22-pixel strip.
                    ean13Width = (int) ((barcodeLen * 95) / (double) 106);
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(ean13Width, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(ean13Width, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.EAN_13, actualWidth, barcodeHei, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.EAN_13, ean13Width, barcodeHei, hst);
                    }
                    break;
                case EAN_8:
                    codeWidth = new EAN8Writer().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.EAN_8, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.EAN_8, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case CODE_39:
                    codeWidth = new Code39Writer().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_39, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_39, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case CODE_93:
                    codeWidth = new Code93Writer().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_93, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_93, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case CODABAR:
                    codeWidth = new CodaBarWriter().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODABAR, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODABAR, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case ITF:
                    codeWidth = new ITFWriter().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.ITF, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.ITF, barcodeLen, (int) barHeight, hst);
                    }
                    break;
                case CODE_128:
                // Code 128 is also the fallback for any type code not listed above.
                default:
                    codeWidth = new Code128Writer().encode(barcodeContent).length;
                    //是否拉伸处理
                    if (isNotMultiplesOfStandardWidth(barcodeLen, codeWidth)) {
                        isScale = true;
                        //最终生成的实际宽高
                        int actualWidth = getNeedGenerateBarcodeWidth(barcodeLen, codeWidth);
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_128, actualWidth, (int) barHeight, hst);
                    } else {
                        matrix = new MultiFormatWriter().encode(barcodeContent, BarcodeFormat.CODE_128, barcodeLen, (int) barHeight, hst);
                    }
                    break;
            }

            //生成条码图片的宽和高
            int codeWidth2 = matrix != null ? matrix.getWidth() : 0;
            int codeHeight = (int) barHeight;

            //生成位图
            int[] pixels = new int[codeWidth2 * codeHeight];
            for (int y = 0; y < codeHeight; y++) {
                for (int x = 0; x < codeWidth2; x++) {
                    // The null check sits inside the loop, so a null matrix returns null only when
                    // both dimensions are positive; otherwise an empty pixel array reaches
                    // createBitmap.
                    if (matrix == null) {
                        return null;
                    }
                    if (matrix.get(x, y)) {
                        pixels[y * codeWidth2 + x] = 0xFF000000;
                    }
                }
            }

            //返回生成条码图
            oneDCodeBitmap = Bitmap.createBitmap(codeWidth2, codeHeight, Bitmap.Config.ARGB_8888);
            oneDCodeBitmap.setPixels(pixels, 0, codeWidth2, 0, 0, codeWidth2, codeHeight);
            //拉伸
            if (isScale) {
                Matrix scaleMatrix = new Matrix();
                // The horizontal scale brings the enlarged symbol back to the target width, e.g.
                // 200/201. EAN-13 targets ean13Width instead so the left digit strip stays free.
                // The height factor stays 1.
                float scalePoint = type == EAN_13 ? (float) ean13Width / codeWidth2 : (float) barcodeLen / codeWidth2;
                scaleMatrix.postScale(scalePoint, 1.0f);
                oneDCodeBitmap = Bitmap.createBitmap(oneDCodeBitmap, 0, 0, codeWidth2, codeHeight, scaleMatrix, true);
                //显示内容
                String barcodeDisplayContent = processingContent(barcodeContent, type, barcodeContent.length());
                // EAN-13 always gets its digits drawn, whatever textSize or displayValue say. The
                // other types get text only when textSize is positive, and a blank displayValue
                // falls back to the processed content.
                if (type == EAN_13) {
                    oneDCodeBitmap = showEan13Content(oneDCodeBitmap, barcodeDisplayContent, barcodeLen, barcodeHei, textSize, textHeight);
                } else {
                    if (textSize > 0) {
                        if (displayValue == null || "".equals(displayValue.trim())) {
                            oneDCodeBitmap = showContent(type, oneDCodeBitmap, barcodeDisplayContent, barcodeHei, textSize, textHeight, textPosition);
                        } else {
                            oneDCodeBitmap = showContent(type, oneDCodeBitmap, displayValue, barcodeHei, textSize, textHeight, textPosition);
                        }
                    }
                }
            } else {
                //显示内容
                String barcodeDisplayContent = processingContent(barcodeContent, type, barcodeContent.length());
                if (type == EAN_13) {
                    oneDCodeBitmap = showEan13Content(oneDCodeBitmap, barcodeDisplayContent, barcodeLen, barcodeHei, textSize, textHeight);
                } else {
                    //显示内容到条码上
                    if (textSize > 0) {
                        if (displayValue == null || "".equals(displayValue.trim())) {
                            oneDCodeBitmap = showContent(type, oneDCodeBitmap, barcodeDisplayContent, barcodeHei, textSize, textHeight, textPosition);
                        } else {
                            oneDCodeBitmap = showContent(type, oneDCodeBitmap, displayValue, barcodeHei, textSize, textHeight, textPosition);
                        }
                    }
                }
            }
            return oneDCodeBitmap;

        } catch (WriterException e) {
            //编码失败返回null
        }
        return null;
    }

    /**
     * 生成条码图片
     *
     * @param contents     内容
     * @param type         条码类型
     * @param barcodeLen   条码边长
     * @param barcodeHei   条码边高
     * @param textSize     字号
     * @param textHeight   字高
     * @param textPosition 位置
     * @return 条码图片
     */
    public static Bitmap createBarcode(String contents, int type, int barcodeLen, int barcodeHei, int textSize, int textHeight, int textPosition) {
        // Passing an empty displayValue makes the full method show the processed barcode content
        // as the text.
        return createBarcode(contents, "", type, barcodeLen, barcodeHei, textSize, textHeight, textPosition);
    }

    /**
     * 判断是否为标准宽度倍数
     *
     * @param initWidth 目标宽度
     * @param codeWidth 条码标准宽度
     * @return 是否需要拉伸
     */
    public static boolean isNotMultiplesOfStandardWidth(int initWidth, int codeWidth) {

        // Returns true only when the target is strictly wider than the symbol and not an exact
        // multiple of it, e.g. 200 vs 67 is true while 134 vs 67 or 60 vs 67 is false. codeWidth
        // must be non-zero whenever initWidth exceeds it, or the remainder throws
        // ArithmeticException.
        return initWidth > codeWidth && initWidth % codeWidth != 0;

    }

    /**
     * 获取拉伸后的宽度
     *
     * @param initWidth 目标宽度
     * @param codeWidth 条码标准宽度
     * @return 大于目标宽度的标准宽度倍数
     */
    public static int getNeedGenerateBarcodeWidth(int initWidth, int codeWidth) {

        // Integer division rounds down, and adding one gives the next multiple above the target,
        // e.g. (200/67 + 1) * 67 = 201. On an exact multiple it would skip a whole step (134 gives
        // 201), which is why callers invoke it only after isNotMultiplesOfStandardWidth returns
        // true.
        return (initWidth / codeWidth + 1) * codeWidth;

    }

    /**
     * 显示文字
     *
     * @param type         条码类型
     * @param textSize     字号
     * @param textHeight   字高
     * @param position     位置
     * @param barcodeHei   条码高度
     */
    public static Bitmap showContent(int type, Bitmap bitmap, String content, int barcodeHei, int textSize, int textHeight, int position) {

        // Empty content returns null instead of the bare bars, so createBarcode then returns null
        // too.
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        final TextPaint paint = new TextPaint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(false);
        paint.setDither(false);
        paint.setHinting(Paint.HINTING_ON);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);

        //条码的长度
        int codeWidth = bitmap.getWidth();
        int codeHeight = barcodeHei; //条码高度

        // UPC-E, EAN-8 and UPC-A cannot take text on top; position 1 is moved to the bottom for
        // them.
        if ((type == UPC_E || type == EAN_8 || type == UPC_A) && position == 1) {
            position = 0;
        }
        //文本的高度
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;

        // The size drops one step at a time until the top-to-bottom font height fits in
        // textHeight, e.g. size 30 with a 35-pixel font height and textHeight 28 keeps shrinking
        // until the height is 28 or less.
        while (true) {
            if (fontHeight > textHeight) {
                textSize = textSize - 1;
                paint.setTextSize(textSize);
                fm = paint.getFontMetrics();
                fontHeight = fm.bottom - fm.top;
            } else {
                break;
            }
        }
        // The baseline is set so the descent ends at the bottom edge of barcodeHei, which places
        // bottom text in the strip below bars drawn at barHeight.
        float startY = codeHeight - fm.descent;

        //文字的长度，文字超过条码的长度就截取文字
        int textWidth = (int) paint.measureText(content);
        if (textWidth > codeWidth) {
            // Text wider than the bars is cut with a trailing ellipsis to fit the bitmap width.
            content = TextUtils.ellipsize(content, paint, codeWidth, TextUtils.TruncateAt.END).toString();
        }

        //生成位图的高度为条码高度
        Bitmap displayContentBitmap = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(displayContentBitmap);
        if (position == 0) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            //文字写在底部
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(content, codeWidth / (float) 2, startY, paint);
        } else if (position == 1) {
            //文字写在顶部
            paint.setTextAlign(Paint.Align.CENTER);
            // A baseline at minus the ascent puts the top of the text at y 0; the bars are then
            // shifted down by textHeight so they sit under it.
            canvas.drawText(content, codeWidth / (float) 2, 0 - fm.ascent, paint);
            canvas.drawBitmap(bitmap, 0, textHeight, null);
        } else if (position == 2) {
            // Position 2 copies only the bars. Any position other than 0, 1 or 2 draws nothing and
            // returns a blank bitmap.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        canvas.save();
        canvas.restore();

        return displayContentBitmap;
    }

    /**
     * 添加Logo图片，居中
     *
     * @param src 源图片
     * @param logo logo图像
     * @return 生成添加logo到图片的图像
     */
    public static Bitmap addLogo(Bitmap src, Bitmap logo) {
        if (src == null) {
            return null;
        }

        // A missing logo returns the source unchanged, but a missing source returns null.
        if (logo == null) {
            return src;
        }

        //获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();

        // An empty source gives null, while an empty logo returns the source as is.
        if (srcWidth == 0 || srcHeight == 0) {
            return null;
        }

        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }

        //logo边长缩放为二维码的1/5
        float scale = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(src, 0, 0, null);
            // The scale pivots on the source center, and the logo is placed with its own center on
            // that pivot, so it stays centered after shrinking.
            canvas.scale(scale, scale, srcWidth / 2, srcHeight / 2);
            canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);

        } catch (Exception e) {
            bitmap = null;
            e.getStackTrace();
        }

        return bitmap;
    }

    /**
     * 处理条码显示内容
     *
     * @param content    条码内容
     * @param type       条码类型
     * @param contentLen 内容长度
     * @return 处理完的条码
     */
    public static String processingContent(String content, int type, int contentLen) {
        String displayContent = content;
        // Each of the four retail types gets a check digit from BarCodeUtil only at its exact fill
        // length; any other length is returned as is.
        if (type == UPC_A && contentLen == UPC_A_NEED_FILL_LENGTH) {
            displayContent = CommandBuilder.newBuilder(content).append(BarCodeUtil.getCheckNumber(type, content)).toString();
        } else if (type == UPC_E && contentLen == UPC_E_NEED_FILL_LENGTH) {
            displayContent = CommandBuilder.newBuilder(content).append(BarCodeUtil.getCheckNumber(type, content)).toString();
        } else if (type == EAN_13 && contentLen == EAN_13_NEED_FILL_LENGTH) {
            displayContent = CommandBuilder.newBuilder(content).append(BarCodeUtil.getCheckNumber(type, content)).toString();
        } else if (type == EAN_8 && contentLen == EAN_8_NEED_FILL_LENGTH) {
            displayContent = (CommandBuilder.newBuilder(content).append(BarCodeUtil.getCheckNumber(type, content)).toString());
        } else if (type == CODE_39) {
        } else if (type == CODABAR) {
            // Codabar display text always shows start and stop characters. One character becomes
            // A..A, e.g. "5" gives "A5A". Empty content would make substring(0, 1) throw
            // StringIndexOutOfBoundsException.
            int len = displayContent.length();
            if (len == 1) {
                return "A" + displayContent + "A";
            }
            String start = displayContent.substring(0, 1);
            String end = displayContent.substring(len - 1, len);
            // When both ends match and are one of these characters, T, N, * and E are shown as A,
            // B, C and D. Matching A, B, C or D ends are kept as they are. Anything else is
            // wrapped in A..A, e.g. "123" gives "A123A".
            if (start.equals(end) && start.matches("[ABCDTN*E]")) {
                if (start.equals("T")) {
                    displayContent = "A" + displayContent.substring(1, len - 1) + "A";
                } else if (start.equals("N")) {
                    displayContent = "B" + displayContent.substring(1, len - 1) + "B";
                } else if (start.equals("*")) {
                    displayContent = "C" + displayContent.substring(1, len - 1) + "C";
                } else if (start.equals("E")) {
                    displayContent = "D" + displayContent.substring(1, len - 1) + "D";
                }
            } else {
                displayContent = "A" + displayContent + "A";
            }
        }
        return displayContent;
    }

    /**
     * 显示每个可以显示的数字到EAN13条码上
     *
     * @param bitmap     条码图片
     * @param content    显示内容
     * @param barcodeLen 条码宽度
     * @param barcodeHei 条码高度
     * @param textSize   字号
     * @param textHeight 字高
     * @return 带内容的条码图片
     */
    public static Bitmap showEan13Content(Bitmap bitmap, String content, int barcodeLen, int barcodeHei, int textSize, int textHeight) {

        if (TextUtils.isEmpty(content)) {
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        Paint contentPaint = new Paint();
        contentPaint.setColor(Color.BLACK);
        contentPaint.setAntiAlias(false);
        contentPaint.setDither(false);
        contentPaint.setHinting(Paint.HINTING_ON);
        contentPaint.setStyle(Paint.Style.FILL);
        contentPaint.setTextSize(textSize);

        //条码的长度
        int codeWidth = bitmap.getWidth();

        //如果指定的宽度小于条码宽度,按条码宽度扩展
        if (barcodeLen - codeWidth < 0) {
            // A target narrower than the bars is widened to 100/95 of the bar width, e.g. 190
            // gives 200, so a 10-pixel strip is left for the first digit.
            barcodeLen = codeWidth * 100 / 95;
        }

        int codeHeight = barcodeHei; //条码高度

        //EAN13条码断码长
        double warsWidth = codeWidth * 0.031578947368421054;

        //EAN13条码断码宽
        double warsHeight = codeWidth * 0.05263157894736842;

        //条码内容总宽
        double codeContentWidth = codeWidth * 0.8842105263157894;

        //xMin和xMax中间的隔板合宽
        double xMinMaxGapWidth = codeWidth * 0.4421052631578947;

        //设置条码内容的contentPaint
        contentPaint.setTextSize(textSize);
        // The first digit is drawn on its own in the left strip, so the size shrinks until it fits
        // in barcodeLen minus codeWidth.
        String firstCode = content.substring(0, 1);
        int fistCodeWidth = (int) contentPaint.measureText(firstCode);
        while (true) {
            if (fistCodeWidth > barcodeLen - codeWidth) {
                textSize = textSize - 1;
                contentPaint.setTextSize(textSize);
                fistCodeWidth = (int) contentPaint.measureText(firstCode);
            } else {
                break;
            }
        }

        //文字高度不超过字高
        Paint.FontMetrics fm = contentPaint.getFontMetrics();
        float fontHeight = fm.bottom - fm.top;
        // A second pass shrinks the size further until the font height fits in textHeight.
        while (true) {
            if (fontHeight > textHeight) {
                textSize = textSize - 1;
                contentPaint.setTextSize(textSize);
                fm = contentPaint.getFontMetrics();
                fontHeight = fm.bottom - fm.top;
            } else {
                break;
            }
        }

        // The other twelve digits must fit in the digit area. The metrics are refreshed each step
        // so startY uses the final size.
        int textWidth = (int) contentPaint.measureText(content.substring(1));
        while (textWidth > codeContentWidth) {
            textSize = textSize - 1;
            contentPaint.setTextSize(textSize);
            fm = contentPaint.getFontMetrics();
            textWidth = (int) contentPaint.measureText(content.substring(1));
        }

        float startY = codeHeight - fm.descent;
        // The height of the notches cut into the bars equals the final font height.
        int overHeight = (int) (fm.bottom - fm.top);

        //1,断码
        Canvas canvas1 = new Canvas(bitmap);
        // DST_OUT erases rather than paints, so the two rectangles become transparent and leave
        // the guard bars at full length. This writes into the bitmap passed in, not a copy.
        contentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        contentPaint.setColor(Color.parseColor("#ffffff"));
        contentPaint.setStyle(Paint.Style.FILL);
        // The left notch starts after the left offset and spans one half width; the right notch
        // starts after the middle gap, e.g. x 6 to 90 and 100 to 184 for codeWidth 190.
        canvas1.drawRect((float) warsWidth, bitmap.getHeight() - overHeight, (float) (warsWidth + xMinMaxGapWidth), (float) bitmap.getHeight(), contentPaint);
        canvas1.drawRect((float) (warsWidth + xMinMaxGapWidth + warsHeight), bitmap.getHeight() - overHeight,
                (float) (warsWidth + xMinMaxGapWidth + warsHeight + xMinMaxGapWidth), bitmap.getHeight(), contentPaint);

        //2,把生成的bitmap写入到升位的bitmap上
        Bitmap displayContentBitmap = Bitmap.createBitmap(barcodeLen, barcodeHei, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(displayContentBitmap);
        // The paint switches back to normal drawing in black, since it still holds the erase mode
        // from the notches.
        contentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        contentPaint.setColor(Color.parseColor("#000000"));
        contentPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(firstCode, (float) ((barcodeLen - codeWidth) / 2.0), startY, contentPaint);
        canvas.drawBitmap(bitmap, (float) (barcodeLen - codeWidth), 0, null);

        // Digits 2 to 7 are centered over the left notch and 8 to 13 over the right one. Content
        // shorter than 13 characters throws StringIndexOutOfBoundsException here.
        String displayContent = content.substring(1, 7);
        canvas.drawText(displayContent, (float) ((barcodeLen - codeWidth) + warsWidth + xMinMaxGapWidth / 2), startY, contentPaint);
        String displayContent1 = content.substring(7, 13);
        canvas.drawText(displayContent1, (float) (barcodeLen - codeWidth + warsWidth + xMinMaxGapWidth + warsHeight + xMinMaxGapWidth / 2), startY, contentPaint);

        return displayContentBitmap;
    }

    /**
     * Returns the native module count for the raw contents, without the BarCodeUtil formatting
     * createBarcode applies first. Null or empty gives 0. Writer exceptions are not caught here.
     */
    public static int getBarCodeStandardWidth(String contents, int type) {
        int codeWidth = 0;
        if (contents == null || TextUtils.isEmpty(contents)){
            return codeWidth;
        }
        switch (type) {
            case UPC_A:
                codeWidth = new EAN13Writer().encode("0" + contents).length;
                break;
            case UPC_E:
                codeWidth = new UPCEWriter().encode(contents).length;
                break;
            case EAN_13:
                codeWidth = new EAN13Writer().encode(contents).length;
                break;
            case EAN_8:
                codeWidth = new EAN8Writer().encode(contents).length;
                break;
            case CODE_39:
                codeWidth = new Code39Writer().encode(contents).length;
                break;
            case CODE_93:
                codeWidth = new Code93Writer().encode(contents).length;
                break;
            case CODABAR:
                codeWidth = new CodaBarWriter().encode(contents).length;
                break;
            case ITF:
                codeWidth = new ITFWriter().encode(contents).length;
                break;
            case CODE_128:
            default:
                codeWidth = new Code128Writer().encode(contents).length;
                break;
        }

        return codeWidth;
    }

    /**
     * Encodes at a fixed 200 by 200 with zero margin and error level H, and returns the matrix
     * width. It gives 0 for null or empty input or when encoding throws a WriterException.
     */
    public static int getQrCodeStandardWidth(String contents) {
        int codeWidth = 0;
        try {

            if (contents == null || TextUtils.isEmpty(contents)){
                return codeWidth;
            }

            //配置参数
            Map<EncodeHintType, Object> hst = new HashMap<EncodeHintType, Object>(3);
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); //QR中使用的误差矫正等级
            hst.put(EncodeHintType.MARGIN, 0);

            //生成条码图片的宽和高,initialWidth为编码和生成条码图片的宽度,这个值越大，生成时间就越长
            int initialWidth = 200;
            int initialHeight = 200;

            //生成条码的BitMatrix
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, initialWidth, initialHeight, hst);
            //生成条码图片的宽和高
            codeWidth = matrix.getWidth();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return codeWidth;
    }
}
