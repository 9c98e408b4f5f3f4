/*
 * Converts both ways between the integer codes and the IDzPrinter.AddressType enum, so codes read
 * from a printer can be turned into enum values and back.
 */
package com.melbebex.www.jcprintersdk;

import com.dothantech.printer.IDzPrinter;

/**
 * The address-type codes printers report in their device info and address list:
 * 1 = SPP, 2 = BLE, 3 = DUAL; any other code is NONE (toCode gives 0).
 */
public class AddressTypes {
    public static final int CODE_NONE = 0;
    public static final int CODE_SPP = 1;
    public static final int CODE_BLE = 2;
    public static final int CODE_DUAL = 3;

    public static class Mapper {
        /** No address type is preset. */
        public static Object current() {
            return null;
        }

        /**
         * Example: fromCode(2) gives BLE, and toCode(BLE) gives 2 back; fromCode(7) gives NONE,
         * which toCode turns into 0, not 7.
         */
        public static IDzPrinter.AddressType fromCode(int code) {
            switch (code) {
                case CODE_SPP:
                    return IDzPrinter.AddressType.SPP;
                case CODE_BLE:
                    return IDzPrinter.AddressType.BLE;
                case CODE_DUAL:
                    return IDzPrinter.AddressType.DUAL;
                default:
                    return IDzPrinter.AddressType.NONE;
            }
        }

        public static int toCode(IDzPrinter.AddressType type) {
            // Checked before the switch, because switching on a null enum throws
            // NullPointerException.
            if (type == null) {
                return CODE_NONE;
            }
            switch (type) {
                case SPP:
                    return CODE_SPP;
                case BLE:
                    return CODE_BLE;
                case DUAL:
                    return CODE_DUAL;
                // NONE and any enum constant not listed here both become 0.
                default:
                    return CODE_NONE;
            }
        }
    }
}
