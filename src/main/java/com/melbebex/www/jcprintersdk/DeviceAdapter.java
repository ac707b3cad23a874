package com.melbebex.www.jcprintersdk;

import android.bluetooth.BluetoothSocket;

import com.melbebex.www.jcprintersdk.printer.JCPrinter;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The Bluetooth link to one printer: its socket and streams, its print task and its JCPrinter.
 * A reader thread moves what the printer sends into {@link #inputStream}. A failed write or the
 * end of the printer's stream reports the link as lost to its JCPrintApi.
 */
public class DeviceAdapter {
    public final String address;
    private final BluetoothSocket socket;
    public final InputStream inputStream;
    public final OutputStream outputStream;
    public PrintTask task;
    JCPrinter printer;
    private final JCPrintApi owner;
    private final Thread reader;
    private volatile boolean closed;

    DeviceAdapter(String address, BluetoothSocket socket, JCPrintApi owner) throws IOException {
        this.address = address;
        this.socket = socket;
        this.owner = owner;
        InputStream raw = socket.getInputStream();
        OutputStream rawOut = socket.getOutputStream();
        Inbox inbox = new Inbox();
        inputStream = inbox;
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    rawOut.write(b, off, len);
                } catch (IOException e) {
                    lost();
                    throw e;
                }
            }

            @Override
            public void flush() throws IOException {
                try {
                    rawOut.flush();
                } catch (IOException e) {
                    lost();
                    throw e;
                }
            }
        };
        reader = new Thread(() -> pump(raw, inbox), "jcprint-link-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** The connection's printer. */
    public JCPrinter h() {
        return printer;
    }

    private void pump(InputStream raw, Inbox inbox) {
        byte[] buf = new byte[512];
        try {
            for (int n; (n = raw.read(buf)) >= 0; ) {
                inbox.put(buf, n);
            }
        } catch (IOException ignored) {
            // the link ended
        }
        lost();
    }

    private void lost() {
        if (!closed) {
            owner.closeLink(this);
        }
    }

    void close() {
        closed = true;
        reader.interrupt();
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }

    /** Bytes received from the printer, waiting to be read. */
    private static final class Inbox extends InputStream {
        private byte[] buf = new byte[1024];
        private int head;
        private int tail;

        synchronized void put(byte[] b, int n) {
            if (tail + n > buf.length) {
                byte[] grown = new byte[Math.max(buf.length, (tail - head + n) * 2)];
                System.arraycopy(buf, head, grown, 0, tail - head);
                tail -= head;
                head = 0;
                buf = grown;
            }
            System.arraycopy(b, 0, buf, tail, n);
            tail += n;
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return tail - head;
        }

        @Override
        public synchronized int read() throws IOException {
            while (head == tail) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return buf[head++] & 0xFF;
        }
    }
}
