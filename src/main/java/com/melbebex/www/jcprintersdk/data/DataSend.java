/*
 * Runs request-reply exchanges over a caller's streams. exchange writes one frame, then reads
 * frames until the expected reply, an error frame or silence; request, ack and the instruction
 * helpers decode on top of it. LINK is static, so exchanges on all links in the process run one
 * after another. writeData takes the same lock, so raw writes never land inside an exchange.
 */
package com.melbebex.www.jcprintersdk.data;

import com.melbebex.www.jcprintersdk.Command;
import com.melbebex.www.jcprintersdk.CommandContext;
import com.melbebex.www.jcprintersdk.DeviceAdapter;
import com.melbebex.www.jcprintersdk.callback.GlobalCallback;
import com.melbebex.www.jcprintersdk.printer.JCPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends commands and waits for their replies. One exchange at a time holds the link, so replies
 * are not taken by another thread.
 */
public final class DataSend {
    /** Error code of an I/O failure on the link. */
    public static final int IO_ERROR = 5632;
    /** Error code of a missing or empty reply. */
    public static final int NO_REPLY = 5644;
    /**
     * This is the silence allowed before each byte, not a cap on the whole exchange.
     */
    static final int REPLY_TIMEOUT_MS = 1500;
    private static final Object LINK = new Object();

    private DataSend() {
    }

    public static void writeData(OutputStream out, byte[] data) throws IOException {
        synchronized (LINK) {
            out.write(data);
            out.flush();
        }
    }

    /** The raw reply frame (or error frame) to cmd; null when none came in time. */
    static byte[] exchange(OutputStream out, InputStream in, byte cmd, byte... data) {
        synchronized (LINK) {
            try {
                out.write(DataProcess.frame(cmd, data));
                out.flush();
                // Command.reply gives the reply command to wait for; any other frame, such as a
                // stale reply, is read and dropped.
                byte want = Command.reply(cmd);
                while (true) {
                    byte[] f = DataProcess.readFrame(in, REPLY_TIMEOUT_MS);
                    // Any error frame ends the wait, including one not caused by this command.
                    if (f == null || f[2] == want || f[2] == Command.ERROR_REPLY_HEAD[2]) {
                        return f;
                    }
                }
            } catch (IOException e) {
                // Turning the failure into the unchecked PrinterException lets callers that
                // declare no IOException see I/O failures as code IO_ERROR.
                throw new JCPrinter.PrinterException(IO_ERROR);
            }
        }
    }

    /**
     * The reply's data, or null when no reply came. An error reply throws its code
     * ({@link DataProcess#errorCode}), an I/O failure {@link #IO_ERROR}.
     */
    public static byte[] request(OutputStream out, InputStream in, byte cmd, byte... data) {
        byte[] f = exchange(out, in, cmd, data);
        if (f == null) {
            return null;
        }
        if (f[2] == Command.ERROR_REPLY_HEAD[2]) {
            // Example: an error frame with data 0x0A becomes code 2560.
            throw new JCPrinter.PrinterException(DataProcess.errorCode(f));
        }
        return DataProcess.dataOf(f);
    }

    /** 0 when the printer acknowledged (data[0] 1), -3 when it refused, -1 when it did not answer. */
    public static int ack(OutputStream out, InputStream in, byte cmd, byte... data) {
        byte[] r = request(out, in, cmd, data);
        if (r == null) {
            return -1;
        }
        // An empty reply, or any first byte other than 1, counts as refused.
        return r.length > 0 && r[0] == 1 ? 0 : -3;
    }

    /** Asks whether the printer can take a page: 0 yes, -3 busy, -1 no answer. */
    public static int allowPrintClearInstructionSend(OutputStream out, InputStream in, GlobalCallback callback) {
        return ack(out, in, Command.ALLOW_PRINT_CLEAR);
    }

    /** Opens the job with the context's density, label type, mode and total quantity. */
    public static int printStartInstructionSend(CommandContext c, OutputStream out, InputStream in) {
        // totalQuantity goes high byte first, so 300 is sent as 0x01, 0x2C; values above 65535
        // lose their high bits.
        return ack(out, in, Command.JOB_START, (byte) c.density, (byte) c.labelType, (byte) c.mode,
                (byte) (c.totalQuantity >> 8), (byte) c.totalQuantity);
    }

    public static int printPageStartInstructionSend(boolean rotate, CommandContext c, int param, DeviceAdapter adapter) {
        // This method and sendPageSize read the streams from the adapter's fields at call time
        // instead of taking them as arguments.
        return ack(adapter.outputStream, adapter.inputStream, Command.PAGE_START, (byte) (rotate ? 1 : 0),
                (byte) param, (byte) (c.copies >> 8), (byte) c.copies);
    }

    public static int sendPageSize(int gap, int length, boolean rotate, CommandContext c, DeviceAdapter adapter) {
        // rows, length and copies each take two bytes, high byte first; gap takes one byte.
        return ack(adapter.outputStream, adapter.inputStream, Command.PAGE_SIZE,
                (byte) (c.rows >> 8), (byte) c.rows, (byte) (length >> 8), (byte) length,
                (byte) (c.copies >> 8), (byte) c.copies, (byte) gap, (byte) (rotate ? 1 : 0));
    }

    public static int printPageEndInstructionSend(OutputStream out, InputStream in) {
        return ack(out, in, Command.PAGE_END);
    }

    public static int cancelPrintInstructionSend(OutputStream out, InputStream in) {
        return ack(out, in, Command.CANCEL);
    }

    /**
     * Asks for the printed page count. Returns the raw reply frame (PAGE_NUMBER_REPLY_HEAD, or ERROR_REPLY_HEAD for an error),
     * an empty array when no reply came, null on an I/O failure.
     */
    public static byte[] printWaitPageNumber(OutputStream out, InputStream in) {
        try {
            byte[] f = exchange(out, in, Command.PAGE_NUMBER);
            // There are three outcomes: the frame itself (check f[2] against ERROR_REPLY_HEAD[2]),
            // an empty array for silence, and null when exchange raises its PrinterException for
            // an I/O failure.
            return f == null ? new byte[0] : f;
        } catch (JCPrinter.PrinterException e) {
            return null;
        }
    }
}
