// Stand-in for the Bluetooth label printer (the device at the far end of the RFCOMM link).
// It is not a printer: plain java.io on a pair of streams, it reads the SDK's frames from one and
// writes its replies to the other, answering every frame from its own state (battery, SN,
// versions, settings, the pages it has been sent and printed, an error it was told to raise).
// Tests wire it to Robolectric's Bluetooth socket (see the SDK tests' PrinterRig).
package com.quadalix.bx.stubs;

import com.melbebex.www.jcprintersdk.Command;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LabelPrinterStub {
    /** A page as the printer received it: rows, dark dots and copies ordered. */
    public static final class Page {
        public final int rows;
        public final int dots;
        public final int copies;

        Page(int rows, int dots, int copies) {
            this.rows = rows;
            this.dots = dots;
            this.copies = copies;
        }
    }

    public volatile int battery = 4;
    public volatile String sn = "LPS2403000117";
    public volatile String softwareVersion = "3.21";
    public volatile String hardwareVersion = "1.05";
    /** Auto power-off level 0..3 (0 never, then 15, 30, 60 minutes). */
    public volatile int autoShutdown = 2;
    public volatile int deviceVoice = 1;
    public volatile int bluetoothVoice = 1;
    public volatile int paperType;
    /** False for a model without paper calibration: the command is unknown to it. */
    public volatile boolean calibrates = true;
    public volatile int calibrations;
    public volatile boolean jobOpen;
    public volatile int density;
    public volatile int labelType;
    public volatile int mode;
    public volatile int cancels;
    /** Copies printed over all jobs. */
    public volatile int copiesPrinted;
    /** Pages received, in order. */
    public final List<Page> pages = new CopyOnWriteArrayList<>();

    private final InputStream in;
    private final OutputStream out;
    private volatile boolean running;
    private volatile int errorToRaise = -1;
    private Thread thread;
    private boolean pageOpen;
    private int pageRows;
    private int pageDots;
    private int pageCopies;
    /** Copies ordered in this job and not printed yet; printed advances one per page-number query. */
    private int pending;
    private int printed;

    public LabelPrinterStub(InputStream fromSdk, OutputStream toSdk) {
        this.in = fromSdk;
        this.out = toSdk;
    }

    public LabelPrinterStub start() {
        running = true;
        thread = new Thread(this::serve, "label-printer-stub");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    /** The next page-number query is answered with this error code. */
    public void raiseError(int code) {
        errorToRaise = code;
    }

    private void serve() {
        try {
            while (running) {
                byte[] f = readFrame();
                if (f == null) {
                    return;
                }
                byte[] data = new byte[f[3] & 0xFF];
                System.arraycopy(f, 4, data, 0, data.length);
                handle(f[2], data);
            }
        } catch (IOException e) {
            // stopped, or the link is gone
        }
    }

    /** Answers one frame; a set command changes the state before its reply goes out. */
    private void handle(byte cmd, byte[] d) throws IOException {
        boolean ok;
        switch (cmd) {
            case Command.GET_ELECTRICITY:
                reply(cmd, battery);
                break;
            case Command.GET_SN:
                reply(cmd, sn.getBytes(StandardCharsets.US_ASCII));
                break;
            case Command.GET_SOFTWARE_VERSION:
                reply(cmd, softwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case Command.GET_HARDWARE_VERSION:
                reply(cmd, hardwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case Command.GET_AUTO_SHUTDOWN:
                reply(cmd, autoShutdown);
                break;
            case Command.SET_AUTO_SHUTDOWN:
                ok = d[0] >= 0 && d[0] <= 3;
                if (ok) {
                    autoShutdown = d[0];
                }
                ack(cmd, ok);
                break;
            case Command.GET_DEVICE_VOICE:
                reply(cmd, deviceVoice);
                break;
            case Command.SET_DEVICE_VOICE:
                ok = d[0] == 0 || d[0] == 1;
                if (ok) {
                    deviceVoice = d[0];
                }
                ack(cmd, ok);
                break;
            case Command.GET_BLUETOOTH_VOICE:
                reply(cmd, bluetoothVoice);
                break;
            case Command.SET_BLUETOOTH_VOICE:
                ok = d[0] == 0 || d[0] == 1;
                if (ok) {
                    bluetoothVoice = d[0];
                }
                ack(cmd, ok);
                break;
            case Command.PAPER_CALIBRATION:
                if (!calibrates) {
                    send(Command.ERROR_REPLY_HEAD[2], new byte[]{1});
                } else {
                    ok = d[0] >= 1 && d[0] <= 3;
                    if (ok) {
                        paperType = d[0];
                        calibrations++;
                    }
                    ack(cmd, ok);
                }
                break;
            case Command.JOB_START:
                jobOpen = true;
                density = d[0];
                labelType = d[1];
                mode = d[2];
                pageOpen = false;
                pending = 0;
                printed = 0;
                ack(cmd, true);
                break;
            case Command.ALLOW_PRINT_CLEAR:
                ack(cmd, jobOpen && !pageOpen);
                break;
            case Command.PAGE_START:
                if (ack(cmd, jobOpen)) {
                    openPage(u16(d, 2));
                }
                break;
            case Command.PAGE_SIZE:
                if (ack(cmd, jobOpen)) {
                    if (!pageOpen) {
                        openPage(1);
                    }
                    pageCopies = u16(d, 4);
                }
                break;
            case Command.BLANK_ROW:
            case Command.BITMAP_ROW:
                if (!pageOpen) {
                    openPage(1);
                }
                int repeat = (cmd == Command.BLANK_ROW ? d[2] : d[5]) & 0xFF;
                pageRows += repeat;
                if (cmd == Command.BITMAP_ROW) {
                    pageDots += u16(d, 2) * repeat;
                }
                break;
            case Command.PAGE_END:
                if (ack(cmd, pageOpen)) {
                    pages.add(new Page(pageRows, pageDots, pageCopies));
                    pending += pageCopies;
                    pageOpen = false;
                }
                break;
            case Command.PAGE_NUMBER:
                if (errorToRaise >= 0) {
                    send(Command.ERROR_REPLY_HEAD[2], new byte[]{(byte) errorToRaise});
                    errorToRaise = -1;
                } else {
                    if (pending > 0) {
                        pending--;
                        printed++;
                        copiesPrinted++;
                    }
                    reply(cmd, printed >> 8, printed);
                }
                break;
            case Command.CANCEL:
                pending = 0;
                pageOpen = false;
                cancels++;
                ack(cmd, true);
                break;
            case Command.JOB_END:
                jobOpen = false;
                pending = 0;
                ack(cmd, true);
                break;
            default:
                send(Command.ERROR_REPLY_HEAD[2], new byte[]{1});
        }
    }

    private void openPage(int copies) {
        pageOpen = true;
        pageRows = 0;
        pageDots = 0;
        pageCopies = copies;
    }

    private static int u16(byte[] d, int i) {
        return ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
    }

    private boolean ack(byte cmd, boolean ok) throws IOException {
        reply(cmd, ok ? 1 : 0);
        return ok;
    }

    private void reply(byte cmd, int... values) throws IOException {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        reply(cmd, data);
    }

    private void reply(byte cmd, byte[] data) throws IOException {
        send(Command.reply(cmd), data);
    }

    private void send(byte cmd, byte[] data) throws IOException {
        byte[] f = new byte[data.length + 7];
        f[0] = Command.HEAD;
        f[1] = Command.HEAD;
        f[2] = cmd;
        f[3] = (byte) data.length;
        byte cs = (byte) (cmd ^ data.length);
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = data[i];
            cs ^= data[i];
        }
        f[data.length + 4] = cs;
        f[data.length + 5] = Command.TAIL;
        f[data.length + 6] = Command.TAIL;
        out.write(f);
        out.flush();
    }

    /** The next frame with a good checksum, or null at the end of the stream. */
    private byte[] readFrame() throws IOException {
        int prev = -1;
        while (true) {
            int b = readByte();
            if (b < 0) {
                return null;
            }
            if (prev == (Command.HEAD & 0xFF) && b == prev) {
                int cmd = readByte();
                int len = readByte();
                if (cmd < 0 || len < 0) {
                    return null;
                }
                byte[] f = new byte[len + 7];
                f[2] = (byte) cmd;
                f[3] = (byte) len;
                byte cs = (byte) (cmd ^ len);
                for (int i = 4; i < f.length; i++) {
                    int x = readByte();
                    if (x < 0) {
                        return null;
                    }
                    f[i] = (byte) x;
                    if (i < len + 4) {
                        cs ^= f[i];
                    }
                }
                if (f[len + 4] == cs && f[len + 5] == Command.TAIL && f[len + 6] == Command.TAIL) {
                    return f;
                }
                b = -1;
            }
            prev = b;
        }
    }

    /**
     * One byte from the SDK. JDK pipes throw "Write end dead" / "Pipe broken" while the last
     * thread that wrote has ended; the next writer revives the pipe, so reading is retried.
     */
    private int readByte() throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (IOException e) {
                if (!running || "Pipe closed".equals(e.getMessage())) {
                    throw e;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException ie) {
                    throw new InterruptedIOException();
                }
            }
        }
    }
}
