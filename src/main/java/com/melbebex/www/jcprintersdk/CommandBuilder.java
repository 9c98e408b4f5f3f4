package com.melbebex.www.jcprintersdk;

import java.util.regex.Pattern;

/**
 * Small string helpers.
 */
public class CommandBuilder {
    /**
     * Whether regex is found in input (find, not a full match), compiled with the Pattern flags.
     */
    public static boolean matches(String regex, int flags, String input) {
        return Pattern.compile(regex, flags).matcher(input).find();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }
}
