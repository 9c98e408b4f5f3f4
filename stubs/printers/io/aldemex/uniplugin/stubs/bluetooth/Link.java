/*
 * Test stand-in for one RFCOMM link between the phone and a printer (the radio connection behind
 * a connected BluetoothSocket): two byte pipes and the printer's simulator thread.
 */
package io.aldemex.uniplugin.stubs.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/** One open connection; closing it from either end ends both directions. */
final class Link {

    final RemotePrinter printer;
    private final Pipe toPrinter = new Pipe();
    private final Pipe toApp = new Pipe();
    private boolean closed;

    Link(RemotePrinter printer) {
        this.printer = printer;
    }

    /** Runs the printer's simulator on its own thread; the link closes when it returns. */
    void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    printer.simulator.serve(new PrinterInput(), new PrinterOutput());
                } catch (IOException e) {
                    if (!isClosed()) {
                        printer.simulatorError = e;
                    }
                } catch (RuntimeException | Error e) {
                    printer.simulatorError = e;
                    e.printStackTrace();
                } finally {
                    close();
                }
            }
        }, "printer " + printer.name);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized boolean isClosed() {
        return closed;
    }

    /** Ends the link: buffered bytes can still be read, then reads end and writes fail. */
    void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        toPrinter.close();
        toApp.close();
        SimulatedBluetooth.linkClosed(this);
    }

    /** Bytes the printer sent, as the app's socket reads them (IOException at the end). */
    int appRead(byte[] b, int off, int len) throws IOException {
        return toApp.read(b, off, len, true);
    }

    int appAvailable() {
        return toApp.available();
    }

    void appWrite(byte[] b, int off, int len) throws IOException {
        toPrinter.write(b, off, len);
    }

    /** Unbounded byte queue; the reader blocks until bytes arrive or the queue is closed. */
    private static final class Pipe {

        private byte[] buf = new byte[4096];
        private int start;
        private int end;
        private boolean closed;

        synchronized void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("Broken pipe");
            }
            if (end + len > buf.length) {
                int used = end - start;
                byte[] bigger = used + len > buf.length ? new byte[Math.max(buf.length * 2, used + len)] : buf;
                System.arraycopy(buf, start, bigger, 0, used);
                buf = bigger;
                start = 0;
                end = used;
            }
            System.arraycopy(b, off, buf, end, len);
            end += len;
            notifyAll();
        }

        synchronized int read(byte[] b, int off, int len, boolean throwAtEnd) throws IOException {
            if (len == 0) {
                return 0;
            }
            while (start == end && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (start == end) {
                if (throwAtEnd) {
                    throw new IOException("bt socket closed, read return: -1");
                }
                return -1;
            }
            int n = Math.min(len, end - start);
            System.arraycopy(buf, start, b, off, n);
            start += n;
            return n;
        }

        synchronized int available() {
            return end - start;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /** The printer's view of the app's bytes (-1 at the end); closing it ends the link. */
    private final class PrinterInput extends InputStream {

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return toPrinter.read(b, off, len, false);
        }

        @Override
        public int available() {
            return toPrinter.available();
        }

        @Override
        public void close() {
            Link.this.close();
        }
    }

    /** The printer's answers towards the app; closing it ends the link. */
    private final class PrinterOutput extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            toApp.write(b, off, len);
        }

        @Override
        public void close() {
            Link.this.close();
        }
    }
}
