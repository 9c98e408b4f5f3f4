/*
 * Test stand-in (Robolectric shadow) for android.bluetooth.BluetoothSocket: a socket made by
 * ShadowSimBluetoothDevice connects to its printer's simulator through a Link; other sockets
 * behave as Robolectric's ShadowBluetoothSocket.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowSimBluetoothSocket extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket socket;

    /** Set by ShadowSimBluetoothDevice for the sockets it creates. */
    boolean simulated;

    private Link link;
    private boolean closed;

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            read(one, 0, 1);
            return one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return open().appRead(b, off, len);
        }

        @Override
        public int available() throws IOException {
            return open().appAvailable();
        }

        @Override
        public void close() throws IOException {
            ShadowSimBluetoothSocket.this.close();
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            open().appWrite(b, off, len);
        }

        @Override
        public void close() throws IOException {
            ShadowSimBluetoothSocket.this.close();
        }
    };

    private synchronized Link open() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        if (link == null) {
            throw new IOException("socket not connected");
        }
        return link;
    }

    /** Links to the declared, powered printer of the remote address; else IOException. */
    @Implementation
    @Override
    protected void connect() throws IOException {
        if (!simulated) {
            super.connect();
            return;
        }
        synchronized (this) {
            if (closed) {
                throw new IOException("socket closed");
            }
            if (link != null) {
                throw new IOException("already connected");
            }
        }
        Link opened = SimulatedBluetooth.connect(socket.getRemoteDevice().getAddress());
        synchronized (this) {
            if (!closed) {
                link = opened;
                return;
            }
        }
        opened.close();
        throw new IOException("socket closed");
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return simulated ? in : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return simulated ? out : super.getOutputStream();
    }

    /** As on a phone: true from connect() until close(), even after the printer hung up. */
    @Implementation
    @Override
    protected boolean isConnected() {
        if (!simulated) {
            return super.isConnected();
        }
        synchronized (this) {
            return link != null && !closed;
        }
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (!simulated) {
            super.close();
            return;
        }
        Link toClose;
        synchronized (this) {
            closed = true;
            toClose = link;
        }
        if (toClose != null) {
            toClose.close();
        }
    }
}
