package com.melbebex.www.jcprintersdk.zxing;

/**
 * Thrown when a code cannot be encoded. It wraps the encoder's own exception.
 */
public class WriterException extends Exception {

    public WriterException(Throwable cause) {
        super(cause);
    }
}
