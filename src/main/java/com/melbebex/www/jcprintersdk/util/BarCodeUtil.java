package com.melbebex.www.jcprintersdk.util;

import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;

/**
 * Content rules of the one-dimensional codes (type codes as in {@link EncodeUtil}): the content
 * normalisation done before encoding, check digits, and the validation codes below.
 */
public class BarCodeUtil {

    /** The content can be encoded. */
    public static final int FORMAT_OK = 0;
    /** The content holds a character the code type cannot carry. */
    public static final int FORMAT_ILLEGAL_CHARACTER = 1;
    /** The content is too long for the code type. */
    public static final int FORMAT_WRONG_LENGTH = 2;
    /** The content carries a check digit that does not match the other digits. */
    public static final int FORMAT_WRONG_CHECK_DIGIT = 3;
    /** The content is null or blank (the code PrinterManager reports itself for blank content). */
    public static final int FORMAT_EMPTY = 4;

    /** Longest content of the variable-length codes. */
    public static final int MAX_VARIABLE_LENGTH = 80;

    private static final String CODABAR_CHARACTERS = "0123456789-$:/.+ABCDTN*E";

    /**
     * Normalises the content for the writers: UPC-A, UPC-E, EAN-13 and EAN-8 digits shorter than
     * the length without check digit are padded with leading zeros (11, 7, 12, 7); Codabar gets
     * matching A to D start and stop characters (T, N, * and E become A, B, C and D, anything
     * else is wrapped in A, as {@link EncodeUtil#processingContent} shows it); ITF of odd length
     * gets a leading zero. Other types, null and empty content are returned unchanged.
     */
    public static String barcodeContentFormat(int type, String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        switch (type) {
            case EncodeUtil.UPC_A:
                return padLeft(content, EncodeUtil.UPC_A_NEED_FILL_LENGTH);
            case EncodeUtil.UPC_E:
                return padLeft(content, EncodeUtil.UPC_E_NEED_FILL_LENGTH);
            case EncodeUtil.EAN_13:
                return padLeft(content, EncodeUtil.EAN_13_NEED_FILL_LENGTH);
            case EncodeUtil.EAN_8:
                return padLeft(content, EncodeUtil.EAN_8_NEED_FILL_LENGTH);
            case EncodeUtil.CODABAR:
                return EncodeUtil.processingContent(content, EncodeUtil.CODABAR, content.length());
            case EncodeUtil.ITF:
                return content.length() % 2 == 0 ? content : "0" + content;
            default:
                return content;
        }
    }

    /**
     * Check digit for the digits without it: UPC-A (11 digits), UPC-E (7, number system first;
     * computed on its UPC-A expansion), EAN-13 (12) and EAN-8 (7). For example, EAN-13
     * "400638133393" gives 1.
     */
    public static int getCheckNumber(int type, String content) {
        String digits = content;
        if (type == EncodeUtil.UPC_E) {
            digits = UPCEReader.convertUPCEtoUPCA(content);
        }
        // From the rightmost digit the weights are 3, 1, 3, 1 and so on.
        int sum = 0;
        int weight = 3;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = 4 - weight;
        }
        return (10 - sum % 10) % 10;
    }

    /**
     * Validates the content for the given type (20 to 28).
     *
     * @return {@link #FORMAT_OK}, {@link #FORMAT_ILLEGAL_CHARACTER}, {@link #FORMAT_WRONG_LENGTH},
     * {@link #FORMAT_WRONG_CHECK_DIGIT} or {@link #FORMAT_EMPTY}. Content the writer still
     * refuses after these checks (for example a UPC-E number system other than 0 or 1, or Codabar
     * start characters inside the content) gives {@link #FORMAT_ILLEGAL_CHARACTER}.
     */
    public static int barcodeFormatCheck(int type, String content) {
        if (content == null || content.trim().isEmpty()) {
            return FORMAT_EMPTY;
        }
        int length = content.length();
        switch (type) {
            case EncodeUtil.UPC_A:
                return checkDigits(type, content, EncodeUtil.UPC_A_NEED_FILL_LENGTH);
            case EncodeUtil.UPC_E:
                return checkDigits(type, content, EncodeUtil.UPC_E_NEED_FILL_LENGTH);
            case EncodeUtil.EAN_13:
                return checkDigits(type, content, EncodeUtil.EAN_13_NEED_FILL_LENGTH);
            case EncodeUtil.EAN_8:
                return checkDigits(type, content, EncodeUtil.EAN_8_NEED_FILL_LENGTH);
            case EncodeUtil.ITF:
                if (!isDigits(content)) {
                    return FORMAT_ILLEGAL_CHARACTER;
                }
                // The leading zero added to odd lengths counts.
                if (length + length % 2 > MAX_VARIABLE_LENGTH) {
                    return FORMAT_WRONG_LENGTH;
                }
                break;
            case EncodeUtil.CODABAR:
                for (int i = 0; i < length; i++) {
                    if (CODABAR_CHARACTERS.indexOf(content.charAt(i)) < 0) {
                        return FORMAT_ILLEGAL_CHARACTER;
                    }
                }
                break;
            default:
                // Code 128, Code 39 and Code 93 carry ASCII only.
                for (int i = 0; i < length; i++) {
                    if (content.charAt(i) > 127) {
                        return FORMAT_ILLEGAL_CHARACTER;
                    }
                }
                if (length > MAX_VARIABLE_LENGTH) {
                    return FORMAT_WRONG_LENGTH;
                }
                break;
        }
        return encodes(type, barcodeContentFormat(type, content)) ? FORMAT_OK : FORMAT_ILLEGAL_CHARACTER;
    }

    /**
     * Digits only, at most fillLength + 1 long (shorter content is padded), and a given check
     * digit must match.
     */
    private static int checkDigits(int type, String content, int fillLength) {
        if (!isDigits(content)) {
            return FORMAT_ILLEGAL_CHARACTER;
        }
        if (content.length() > fillLength + 1) {
            return FORMAT_WRONG_LENGTH;
        }
        if (content.length() == fillLength + 1
                && getCheckNumber(type, content.substring(0, fillLength)) != content.charAt(fillLength) - '0') {
            return FORMAT_WRONG_CHECK_DIGIT;
        }
        return encodes(type, barcodeContentFormat(type, content)) ? FORMAT_OK : FORMAT_ILLEGAL_CHARACTER;
    }

    private static boolean isDigits(String content) {
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    private static String padLeft(String content, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = content.length(); i < length; i++) {
            builder.append('0');
        }
        return builder.append(content).toString();
    }

    /**
     * Whether the writer of the type accepts the formatted content. UPC-A is tried as EAN-13
     * with a leading 0, as EncodeUtil measures it.
     */
    private static boolean encodes(int type, String content) {
        try {
            switch (type) {
                case EncodeUtil.UPC_A:
                    new EAN13Writer().encode("0" + content);
                    break;
                case EncodeUtil.UPC_E:
                    new UPCEWriter().encode(content);
                    break;
                case EncodeUtil.EAN_13:
                    new EAN13Writer().encode(content);
                    break;
                case EncodeUtil.EAN_8:
                    new EAN8Writer().encode(content);
                    break;
                case EncodeUtil.CODE_39:
                    new Code39Writer().encode(content);
                    break;
                case EncodeUtil.CODE_93:
                    new Code93Writer().encode(content);
                    break;
                case EncodeUtil.CODABAR:
                    new CodaBarWriter().encode(content);
                    break;
                case EncodeUtil.ITF:
                    new ITFWriter().encode(content);
                    break;
                case EncodeUtil.CODE_128:
                default:
                    new Code128Writer().encode(content);
                    break;
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
