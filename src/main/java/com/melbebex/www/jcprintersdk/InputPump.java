package com.melbebex.www.jcprintersdk;

/**
 * Reads a printer link and feeds what arrives to its parser.
 */
public class InputPump {
    public PacketParser parser;
}
