package com.melbebex.www.jcprintersdk;

/**
 * A job already in printer commands.
 */
public interface PrintData {
    FixedBuffer.BufferChain getData();
}
