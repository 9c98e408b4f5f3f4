package com.melbebex.www.jcprintersdk;

import com.melbebex.www.jcprintersdk.data.DataGenerator;

/**
 * Shared values of the binary stream protocol (frames in DataGenerator) and the heartbeat.
 */
public class Constant {
    /**
     * Connect reply meaning "connected".
     */
    public static final byte[] CONNECTED = DataGenerator.frame((byte) (DataGenerator.CONNECT + 1), DataGenerator.STATUS_OK);

    /**
     * Connect reply of a printer that is busy with another host (eight bytes).
     */
    public static final byte[] PRINTER_FREE_RESULT_SUCCESS = DataGenerator.frame((byte) (DataGenerator.CONNECT + 1), DataGenerator.STATUS_BUSY);

    /**
     * Head of the type reply; the type follows in two bytes, high first, at indexes 6 and 7.
     */
    public static final byte[] GET_PRINTER_TYPE_SUCCESS_HEAD = {DataGenerator.HEAD, DataGenerator.HEAD,
            DataGenerator.TYPE + 1, 4, DataGenerator.TYPE_RECORD, DataGenerator.TYPE_LENGTH};

    /**
     * Heartbeat query.
     */
    public static final byte[] GET_PRINTER_ADVANCED_PARAMETERS = DataGenerator.generateInstruction(DataGenerator.HEARTBEAT, 1);

    /**
     * Indexes of the states in the heartbeat reply's data: battery level, cover (0 closed, 1
     * open), free (1 free, 0 busy), RFID read (1 read, 0 not), paper (0 present, 1 out).
     */
    public static final int HEARTBEAT_POWER = 0;
    public static final int HEARTBEAT_CLOSING = 1;
    public static final int HEARTBEAT_FREE = 2;
    public static final int HEARTBEAT_RFID = 3;
    public static final int HEARTBEAT_PAPER = 4;
    public static final int HEARTBEAT_STATES = 5;

    /**
     * Pause between beats, and unanswered beats in a row that count as a lost link.
     */
    public static final int HEARTBEAT_INTERVAL_MS = 1000;
    public static final int HEARTBEAT_MAX_MISSED = 3;

    /**
     * Wait for a reply: requests and queries, and the block and page checks (the printer may be
     * printing meanwhile).
     */
    public static final int REPLY_TIMEOUT_MS = 3000;
    public static final int CHECK_TIMEOUT_MS = 5000;

    /**
     * Last states the heartbeat reported; -1 = none yet.
     */
    public static int lastPowerLevel = -1;
    public static int lastClosingState = -1;
    public static int lastFreeOrBusy = -1;
    public static int lastRfidReadState = -1;
    public static int lastPaperState = -1;

    /**
     * Set when a print job ended on an error the print thread left silently; lets the heartbeat
     * beat again before the next page.
     */
    public static volatile boolean isExceptionExitPrint = false;
}
