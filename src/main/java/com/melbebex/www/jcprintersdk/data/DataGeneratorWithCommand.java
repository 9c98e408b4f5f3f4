package com.melbebex.www.jcprintersdk.data;

import java.nio.charset.StandardCharsets;

/**
 * Command lines of the text command printers (type 299). Every command is one ASCII line ending
 * in CR LF.
 * <p>
 * Replies: a query answers one line ({@code DENSITY = NN}, {@code SPEED = N},
 * {@code SENSOR TYPE = GAP|BLACK MARK|CONTINUOUS}, {@code RIBBON  = 0|1} for the mode); a print
 * parameter line (SIZE, GAP, SET TEAR) is acknowledged by {@link #ACK}; the state probe is
 * answered by a {@link #STATE_REPLY} line.
 * After PRINT the printer sends status replies of the form
 * {@code STATUS_START, two state characters, STATUS_SEPARATOR, five digits of the printed count,
 * CR LF}, e.g. {@code @00,00001\r\n}. The set commands and CLS/BITMAP get no reply.
 */
public class DataGeneratorWithCommand {
    public static final String LINE_END = "\r\n";
    public static final String ACK = "OK";
    public static final String STATE_REPLY = "STATE = ";
    public static final char STATUS_START = '@';
    public static final char STATUS_SEPARATOR = ',';

    public static final String GET_SPEED = "GET SPEED";
    public static final String GET_LABEL_TYPE = "GET SENSOR";
    public static final String GET_MODE = "GET MODE";
    public static final String GET_DENSITY = "GET DENSITY";
    public static final String GET_STATE = "GET STATE";
    public static final String SET_DENSITY = "DENSITY ";
    public static final String SET_SPEED = "SPEED ";
    public static final String SET_MODE = "SET MODE ";
    public static final String SET_LABEL_TYPE = "SET SENSOR ";
    public static final String RESET = "RESET";

    private static byte[] line(String command) {
        return (command + LINE_END).getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] generateGetPrinterSpeedInstruction() {
        return line(GET_SPEED);
    }

    public static byte[] generateGetPrinterLabelTypeInstruction() {
        return line(GET_LABEL_TYPE);
    }

    public static byte[] generateGetPrinterModeInstruction() {
        return line(GET_MODE);
    }

    public static byte[] generateGetPrinterDensityInstruction() {
        return line(GET_DENSITY);
    }

    public static byte[] generateGetPrinterStateInstruction() {
        return line(GET_STATE);
    }

    /**
     * @param density 0..15
     */
    public static byte[] generateSetPrinterDensityInstruction(int density) {
        return line(SET_DENSITY + density);
    }

    /**
     * @param speed 2..5
     */
    public static byte[] generateSetPrinterSpeedInstruction(int speed) {
        return line(SET_SPEED + speed);
    }

    /**
     * @param mode 1..2
     */
    public static byte[] generateSetPrinterModeInstruction(int mode) {
        return line(SET_MODE + mode);
    }

    /**
     * @param labelType 1 gap, 2 black mark, 3 continuous
     */
    public static byte[] generateSetPrinterLabelTypeInstruction(int labelType) {
        return line(SET_LABEL_TYPE + labelType);
    }

    public static byte[] generateSetPrinterResetInstruction() {
        return line(RESET);
    }
}
