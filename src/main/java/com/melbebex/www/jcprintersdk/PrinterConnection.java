package com.melbebex.www.jcprintersdk;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One open byte-stream link to a printer. Its streams are null while it is closed. The instance
 * is also the lock that keeps one request and its reply together on the shared streams.
 */
public abstract class PrinterConnection {
    /**
     * Opens the link; false when it could not be opened.
     */
    public abstract boolean connect();

    public abstract void close();

    public abstract boolean isConnected();

    public abstract OutputStream getOutputStream();

    public abstract InputStream getInputStream();

    /**
     * Whether the link can still be used from the given context.
     */
    public boolean isAvailable(Context context) {
        return isConnected();
    }
}
